/*
 * One instance serves one order. pay() registers a local receiver for the payment result, then
 * asks the server for prepay data, and sendPayReq turns that data into a PayReq. The result
 * reaches OnPayCompleteListener only through that receiver, so it must stay registered until
 * WeChat answers. unregisterBoardcast releases it, and a later pay() registers a new one.
 */
package com.dalnoren.xiaoqu.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalnoren.xiaoqu.data.BaseDataBean;
import com.dalnoren.xiaoqu.retrofit.utils.BaseListener;
import com.dalnoren.xiaoqu.retrofit.utils.MyBasePresenter;
import com.dalnoren.xiaoqu.wxapi.WXEntryActivity;
import com.dalnoren.xiaoqu.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * WeChat Pay: pay() asks our server for a prepay order (api/pay/get_weixin_prepay_id) and hands
 * it to the WeChat app. WeChat answers through WXPayEntryActivity, whose broadcast calls
 * payComplete(errCode). Without the WeChat app sendReq returns false and no answer comes.
 */
public class OpenWXPayUtils {
    private Context mContext;
    private String mOrderSn;
    private String mGoodsName;
    private String mGoodsDetail;
    private float mPrice;
    private IWXAPI api;
    private DalnorenBroadcastUtils mPayBroadcast;
    private OnPayCompleteListener mPayCompleteListener;

    public OpenWXPayUtils(Context context, String orderSn, String goodsName, String goodsDetail, float price) {
        mContext = context;
        mOrderSn = orderSn;
        mGoodsName = goodsName;
        mGoodsDetail = goodsDetail;
        mPrice = price;
    }

    public OpenWXPayUtils setOnPayCompleteListener(OnPayCompleteListener listener) {
        mPayCompleteListener = listener;
        return this;
    }

    public void pay() {
        // Guarded so that repeated pay() calls share one receiver and each result is reported
        // once.
        if (mPayBroadcast == null) {
            mPayBroadcast = new DalnorenBroadcastUtils(mContext);
            mPayBroadcast.receiveBroadcast(WXPayEntryActivity.ACTION_WX_PAY)
                    .setOnReceivebroadcastListener(new DalnorenBroadcastUtils.OnReceiveBroadcastListener() {
                        @Override
                        public void receiveReturn(Intent intent) {
                            // ERR_COMM is used when the broadcast carries no error code, so such a
                            // broadcast is reported as a failure and never as success (0).
                            int errCode = intent.getIntExtra(WXPayEntryActivity.EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
                            if (mPayCompleteListener != null) {
                                mPayCompleteListener.payComplete(errCode);
                            }
                        }
                    });
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("ordersn", mOrderSn);
        map.put("goodsname", mGoodsName);
        map.put("goodsdetail", mGoodsDetail);
        // Locale.US keeps '.' as the decimal point: 12.5f is sent as "12.50" even on a device that
        // uses commas.
        map.put("price", String.format(Locale.US, "%.2f", mPrice));
        MyBasePresenter.getInstance(mContext)
                .addRequestParams(map)
                .getWeiXinPrepayID(new BaseListener() {
                    @Override
                    public void onSuccess(BaseDataBean data) {
                        // Only code 200 with an object response starts payment; any other
                        // successful answer is dropped without a log.
                        if (data != null && data.code == 200 && data.response instanceof Map) {
                            sendPayReq((Map) data.response);
                        }
                    }

                    @Override
                    public void onFailure(BaseDataBean data) {
                        // Failures are only logged and the pay listener is not called, so in this
                        // case the caller gets no result.
                        Log.e("微信支付", "获取prepay_id失败");
                    }

                    @Override
                    public void onError(String error) {
                        Log.e("微信支付", error);
                    }
                });
    }

    /**
     * 调起微信支付. The keys are those of WeChat's app payment parameters.
     */
    private void sendPayReq(Map response) {
        PayReq req = new PayReq();
        req.appId = WXEntryActivity.APP_ID;
        req.partnerId = text(response.get("partnerid"));
        req.prepayId = text(response.get("prepayid"));
        req.nonceStr = text(response.get("noncestr"));
        req.timeStamp = text(response.get("timestamp"));
        req.packageValue = text(response.get("package"));
        req.sign = text(response.get("sign"));
        // A new IWXAPI is created and registered for each request; the field keeps the latest one.
        api = WXAPIFactory.createWXAPI(mContext, WXEntryActivity.APP_ID, true);
        api.registerApp(WXEntryActivity.APP_ID);
        boolean sent = api.sendReq(req);
        Log.e("微信支付", "sendReq=" + sent);
    }

    /**
     * Gson reads JSON numbers as Double; a whole number such as a timestamp is given back without
     * a decimal point.
     */
    private static String text(Object value) {
        if (value instanceof Double && (Double) value == Math.floor((Double) value)) {
            // Example: 1234567890.0 gives "1234567890" instead of String.valueOf's "1.23456789E9";
            // 1.5 stays "1.5", a String passes through unchanged, and null stays null.
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? null : String.valueOf(value);
    }

    /**
     * 注销支付结果广播
     */
    public void unregisterBoardcast() {
        // Nulling the field makes a second call do nothing and lets pay() register a new receiver.
        if (mPayBroadcast != null) {
            mPayBroadcast.unregisterBroadcast();
            mPayBroadcast = null;
        }
    }

    public interface OnPayCompleteListener {
        void payComplete(int errCode);
    }
}
