/*
 * Builds a signed Alipay order string and starts payment through the Alipay SDK. OrderInfoUtil2_0
 * gives the order map and flattens it to sorted, URL-encoded key=value pairs. SignUtils signs that
 * string with RSA2, and the URL-encoded signature is appended as the last parameter.
 */
package com.dalnoren.xiaoqu.alipay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 支付宝支付: payV2 signs the order and runs the Alipay SDK on a worker thread. aliPaySuccess() is
 * called on the main thread, and only when the SDK answers resultStatus 9000; the listener is set
 * after payV2 returns.
 */
public class AliPayUtils {
    /** 商户私钥，PKCS#8，Base64 **/
    private static final String RSA_PRIVATE = "YOUR_RSA_PRIVATE_KEY";

    private Context mContext;
    private OnAliPaySuccessListener mAliPaySuccessListener;
    /**
     * Bound to the main looper, so the SDK result produced on the worker thread is handled on the
     * UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public AliPayUtils(Context context) {
        mContext = context;
    }

    public AliPayUtils payV2(String orderSn, String subject, String body, float price) {
        String orderParam = OrderInfoUtil2_0.buildOrderParam(
                OrderInfoUtil2_0.buildOrderParamMap(orderSn, subject, body, price));
        String sign = SignUtils.sign(orderParam, RSA_PRIVATE, true);
        String urlsign = "";
        try {
            // The Base64 signature can contain '+', '/' and '=', which would be misread in the
            // &-separated order string; if encoding fails, the order is sent with an empty sign.
            urlsign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String orderInfo = orderParam + "&sign=" + urlsign;
        new Thread() {
            @Override
            public void run() {
                // mContext must be an Activity because of this cast; payV2 blocks this worker
                // thread until the payment screen returns a result.
                PayTask payTask = new PayTask((Activity) mContext);
                final Map<String, String> result = payTask.payV2(orderInfo, true);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String resultStatus = result == null ? null : result.get("resultStatus");
                        Log.e("支付宝支付", "resultStatus=" + resultStatus);
                        // 9000 才代表支付成功
                        if ("9000".equals(resultStatus) && mAliPaySuccessListener != null) {
                            mAliPaySuccessListener.aliPaySuccess();
                        }
                    }
                });
            }
        }.start();
        // Returns before payment starts, which lets the caller chain setOnAliPaySuccessListener;
        // the listener field is read only when the result is posted.
        return this;
    }

    public AliPayUtils setOnAliPaySuccessListener(OnAliPaySuccessListener listener) {
        mAliPaySuccessListener = listener;
        return this;
    }

    public interface OnAliPaySuccessListener {
        void aliPaySuccess();
    }
}
