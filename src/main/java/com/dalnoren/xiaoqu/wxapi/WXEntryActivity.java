package com.dalnoren.xiaoqu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalnoren.xiaoqu.utils.DalnorenBroadcastUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat starts this screen with its answer to a login or share request. A login answer goes on
 * to WeiXinLoginUtils by a local broadcast; a share answer sets cancelShare or broadcasts
 * "share_success". The screen closes right after.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /** 微信AppID **/
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /** 微信登录返回的广播，附带 code 和 errCode **/
    public static final String ACTION_WX_LOGIN = "wx_login_code";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_ERR_CODE = "errCode";

    /**
     * Set false by ShareAppUtils before a share, true when the user cancels it; WebActivity reads
     * it to decide whether a share is reported to the page.
     */
    public static boolean cancelShare;

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        // An intent that is not a WeChat answer leaves nothing to wait for.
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
        // WeChat's own requests to the app are not used.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // 登录：把code交给WeiXinLoginUtils
            Bundle extras = new Bundle();
            extras.putInt(EXTRA_ERR_CODE, resp.errCode);
            extras.putString(EXTRA_CODE, ((SendAuth.Resp) resp).code);
            new DalnorenBroadcastUtils(this).sendBroadcast(ACTION_WX_LOGIN, extras);
        } else {
            // 分享
            if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                cancelShare = true;
            } else if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                new DalnorenBroadcastUtils(this).sendBroadcast("share_success", null);
            }
        }
        finish();
    }
}
