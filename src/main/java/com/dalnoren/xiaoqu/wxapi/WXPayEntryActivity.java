package com.dalnoren.xiaoqu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalnoren.xiaoqu.utils.DalnorenBroadcastUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat starts this screen with its answer to a payment. The errCode is broadcast to
 * OpenWXPayUtils, and the screen closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    /** 微信支付返回的广播，附带 errCode **/
    public static final String ACTION_WX_PAY = "wx_pay_result";
    public static final String EXTRA_ERR_CODE = "errCode";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WXEntryActivity.APP_ID, false);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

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
