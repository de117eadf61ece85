package com.dalnoren.xiaoqu.wxapi;

import android.os.Bundle;

import com.dalnoren.xiaoqu.utils.DalnorenBroadcastUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * WeChat starts this screen with its answer to a payment. The errCode is broadcast to
 * OpenWXPayUtils, and the screen closes.
 */
public class WXPayEntryActivity extends WXEntryActivity {
    /** 微信支付返回的广播，附带 errCode **/
    public static final String ACTION_WX_PAY = "wx_pay_result";

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Bundle extras = new Bundle();
            extras.putInt(EXTRA_ERR_CODE, resp.errCode);
            new DalnorenBroadcastUtils(this).sendBroadcast(ACTION_WX_PAY, extras);
        }
        finish();
    }
}
