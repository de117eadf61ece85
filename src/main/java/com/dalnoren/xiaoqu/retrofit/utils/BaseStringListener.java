/*
 * Three-outcome callback shaped like BaseListener, carrying String data instead of BaseDataBean.
 */
package com.dalnoren.xiaoqu.retrofit.utils;

public interface BaseStringListener {
    void onSuccess(String data);

    void onFailure(String data);

    void onError(String error);
}
