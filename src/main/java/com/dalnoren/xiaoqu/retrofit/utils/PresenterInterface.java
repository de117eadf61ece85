/*
 * Declares MyBasePresenter's chained setup steps and response parsing; both setters return the
 * presenter for chaining.
 */
package com.dalnoren.xiaoqu.retrofit.utils;

import com.dalnoren.xiaoqu.data.BaseDataBean;

import java.util.Map;

import retrofit2.Response;

public interface PresenterInterface {
    MyBasePresenter progressShow(boolean isShow, String tip);

    MyBasePresenter addRequestParams(Map<String, String> map);

    BaseDataBean resolveResponse(Response<String> response);
}
