/*
 * Callbacks from callRequest: parsed HTTP 200, other statuses, or transport-failure text.
 */
package com.dalnoren.xiaoqu.retrofit.utils;

import com.dalnoren.xiaoqu.data.BaseDataBean;

public interface BaseListener {
    void onSuccess(BaseDataBean data);

    void onFailure(BaseDataBean data);

    void onError(String error);
}
