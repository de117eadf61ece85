/*
 * A bottom popup offering four share targets, filled either with link data from a map or with a
 * ready bitmap. A tap builds a ShareAppUtils for the matching channel code, stores the code in the
 * static shareType, and dismisses the popup. A receiver for the "share_success" broadcast is
 * registered while the popup exists; it calls the optional ShareSuccess listener and is
 * unregistered then, or on a dismiss that started no share.
 */
package com.dalnoren.xiaoqu.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.utils.DalnorenBroadcastUtils;
import com.dalnoren.xiaoqu.utils.ShareAppUtils;

import java.util.Map;

public class SharePopupWindow extends PopupWindow implements View.OnClickListener {
    /**
     * Static, so the last chosen channel is shared by all instances and stays readable through
     * getmShareType after dismiss.
     */
    public static int shareType = -1;// 1表示QQ,2表示微信,3表示朋友圈,4表示微博
    Context mContext;
    private View mView;
    private ImageView mQQ;
    private ImageView mWeiXin;
    private ImageView mWeiBo;
    private ImageView mPengYouQuan;
    private Button mCancle;

    String mShareUrl = "";
    String mShareTitle = "";
    String mShareDesc = "";
    String mShareImage = "";

    private ShareAppUtils mShareAppUtils;
    private DalnorenBroadcastUtils mWXShareSuccessBroadcast;
    private ShareSuccess sharesuccess;
    private Bitmap mShareBitmap;

    /**
     * Reads url, title, content and thumb from the map, and uses resume when content is empty. A
     * null map falls back to a fixed page, with the app name as both title and description.
     */
    public SharePopupWindow(Context context, Map<String, String> map) {
        super(context);
        this.mContext = context;
        if (map != null) {
            mShareUrl = map.get("url");
            mShareTitle = map.get("title");
            mShareDesc = map.get("content");
            if (TextUtils.isEmpty(mShareDesc)) {
                mShareDesc = map.get("resume");
            }
            mShareImage = map.get("thumb");
        } else {
            mShareUrl = "http://xiaoqu.example/wap/setting-protocol.html";
            mShareTitle = mContext.getResources().getString(R.string.app_name);
            mShareDesc = mShareTitle;
        }
        initView();
    }

    /**
     * Bitmap sharing leaves the text fields empty, and each channel is then given only the bitmap.
     */
    public SharePopupWindow(Context context, Bitmap bitmap) {
        this.mContext = context;
        this.mShareBitmap = bitmap;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.view_share, null);
        mQQ = (ImageView) mView.findViewById(R.id.share_iv_qq);
        mWeiXin = (ImageView) mView.findViewById(R.id.share_iv_weixin);
        mWeiBo = (ImageView) mView.findViewById(R.id.share_iv_weibo);
        mPengYouQuan = (ImageView) mView.findViewById(R.id.share_iv_pengyouquan);
        mCancle = (Button) mView.findViewById(R.id.share_btn_cancle);
        mQQ.setOnClickListener(this);
        mWeiXin.setOnClickListener(this);
        mWeiBo.setOnClickListener(this);
        mPengYouQuan.setOnClickListener(this);
        mCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // With a focusable window and a background drawable set, touches outside and the back key
        // dismiss the popup.
        this.setContentView(mView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.PopupWindowAnim);
        ColorDrawable background = new ColorDrawable(0xB0000000);
        this.setBackgroundDrawable(background);
        // Dismissing without a started share unregisters the share receiver; a started share keeps
        // it until its success arrives. Any exception from that is printed so the dismiss still
        // completes.
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                try {
                    if (mShareAppUtils == null) mWXShareSuccessBroadcast.unregisterBroadcast();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // The receiver is created after the dismiss listener, which only reads the field when
        // dismissal happens later.
        mWXShareSuccessBroadcast = new DalnorenBroadcastUtils(mContext);
        mWXShareSuccessBroadcast.receiveBroadcast("share_success").setOnReceivebroadcastListener(new DalnorenBroadcastUtils.OnReceiveBroadcastListener() {
            @Override
            public void receiveReturn(Intent msg) {
                shareSuccess();
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.share_iv_qq:

                shareType = 1;
                // A bitmap takes priority over link data. Codes 1, 2 and 3 match the values given
                // to shareType.
                if (mShareBitmap != null) {
                    mShareAppUtils = new ShareAppUtils(mContext, 1, mShareBitmap);
                } else {
                    mShareAppUtils = new ShareAppUtils(mContext, 1, mShareUrl, mShareTitle, mShareDesc, mShareImage);
                }
                break;
            case R.id.share_iv_weixin:
                shareType = 2;
                if (mShareBitmap != null) {
                    mShareAppUtils = new ShareAppUtils(mContext, 2, mShareBitmap);
                } else {
                    mShareAppUtils = new ShareAppUtils(mContext, 2, mShareUrl, mShareTitle, mShareDesc, mShareImage);
                }
                break;
            case R.id.share_iv_weibo:
                // Weibo only records code 4. No ShareAppUtils is created for it.
                shareType = 4;
                break;
            case R.id.share_iv_pengyouquan:
                shareType = 3;
                if (mShareBitmap != null) {
                    mShareAppUtils = new ShareAppUtils(mContext, 3, mShareBitmap);
                } else {
                    mShareAppUtils = new ShareAppUtils(mContext, 3, mShareUrl, mShareTitle, mShareDesc, mShareImage);
                }
                break;
            default:
                break;
        }
        // Every tap dismisses the popup, including a click on an unhandled id.
        this.dismiss();
    }

    public int getmShareType() {
        return shareType;
    }


    public void setOnShareSuccessListener(ShareSuccess share) {
        sharesuccess = share;
    }

    /**
     * Called from the broadcast receiver, which it then unregisters. It calls nothing else when no
     * listener is set.
     */
    private void shareSuccess() {
        mWXShareSuccessBroadcast.unregisterBroadcast();
        if (sharesuccess != null) {
            sharesuccess.OnShareSuccess();
        }
    }

    public interface ShareSuccess {
        void OnShareSuccess();
    }
}
