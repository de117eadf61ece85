/*
 * Shares content to QQ, a WeChat chat or WeChat Moments, chosen by an integer flag of 1, 2 or 3;
 * any other flag sends nothing. The link constructor uses Glide to load a thumbnail, either from
 * the given image address or from the app icon when the address is empty, and calls the matching
 * link-share method once the bitmap is ready. The bitmap constructor calls an image-share method
 * at once. The WeChat paths build a media message and send it through a freshly registered API
 * object. The QQ paths fill a Bundle and pass it to the Tencent SDK together with the static
 * listener.
 */
package com.dalnoren.xiaoqu.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.wxapi.Util;
import com.dalnoren.xiaoqu.wxapi.WXEntryActivity;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;

public class ShareAppUtils {
    /** qq相关 **/
    public static Tencent TENCENT;
    /**
     * This field is static, so each new instance replaces the context that the static
     * qqShareListener uses for its toasts and broadcasts. The most recently built instance's
     * context is the one in use.
     */
    private static Context mContext;
    int mShareFlag;
    String mShareUrl;
    String mShareTitle;
    String mShareDesc;
    String mShareImage;
    Bitmap shareBitmap;
    private IWXAPI api;
    int supportApiLevel;

    /**
     * 分享链接：1 分享到QQ，2 分享到微信，3 分享到朋友圈
     * @param mContext
     * @param ShareFlag
     * @param shareUrl
     * @param shareTitle
     * @param shareDesc
     * @param shareImage
     */
    public ShareAppUtils(Context mContext, int ShareFlag, String shareUrl, String shareTitle, String shareDesc, String shareImage) {
        // Resets the flag that qqShareListener.onCancel sets, so a cancel left over from an
        // earlier QQ share is cleared before this one starts.
        WXEntryActivity.cancelShare = false;
        this.mContext = mContext;
        mShareUrl = shareUrl;
        mShareTitle = shareTitle;
        mShareDesc = shareDesc;
        mShareImage = shareImage;
        mShareFlag = ShareFlag;
        // An empty image address loads the app icon instead, so the link share still carries a
        // thumbnail.
        if (TextUtils.isEmpty(mShareImage)) {

            Glide.with(mContext)
                    .asBitmap()
                    .load(R.mipmap.ic_launcher)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            shareBitmap = resource;
                            if (shareBitmap.isRecycled()) {
                                Log.e("recycle", "recycle");
                            }
                            // Sharing starts only from this callback, after Glide finishes loading
                            // asynchronously, so nothing is sent while the constructor itself is
                            // running.
                            switch (mShareFlag) {
                                case 1:
                                    shareToQQ();
                                    break;
                                case 2:
                                    shareToWeiXin();
                                    break;
                                case 3:
                                    shareToMoment();
                                    break;
                            }
                        }
                    });
        } else {

            Glide.with(mContext)
                    .asBitmap()
                    .load(mShareImage)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            shareBitmap = resource;
                            if (shareBitmap.isRecycled()) {
                                Log.e("recycle", "recycle");
                            }
                            switch (mShareFlag) {
                                case 1:
                                    shareToQQ();
                                    break;
                                case 2:
                                    shareToWeiXin();
                                    break;
                                case 3:
                                    shareToMoment();
                                    break;

                            }

                        }

                        // When the load fails, onResourceReady is called with the decoded app
                        // icon, so the share still goes out through the same flag dispatch.
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // 分享图加载失败时用应用图标分享
                            onResourceReady(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher), null);
                        }
                    });
        }
    }

    /**
     * 分享图片：1 分享到QQ，2 分享到微信，3 分享到朋友圈
     * @param mContext
     * @param ShareFlag
     * @param shareImage
     */
    public ShareAppUtils(Context mContext, int ShareFlag, Bitmap shareImage){

        // This constructor leaves mShareImage null, so shareImageToQQ takes its local-file branch
        // and saves shareBitmap to disk. The dispatch here runs synchronously, before the
        // constructor returns.
        this.mContext = mContext;
        mShareFlag = ShareFlag;
        shareBitmap = shareImage;
        switch (mShareFlag) {

            case 1:
                shareImageToQQ();
                break;
            case 2:
                shareImageToWeiXin();
                break;
            case 3:
                shareImageToMoment();
                break;
        }
    }

    /**
     * Sends a webpage card to a WeChat chat. The URL, title and description come from the fields,
     * and the thumbnail comes from shareBitmap, falling back to the decoded app icon when no
     * bitmap has been set.
     */
    private void shareToWeiXin(){

        api = WXAPIFactory.createWXAPI(mContext, WXEntryActivity.APP_ID, true);
        api.registerApp(WXEntryActivity.APP_ID);
        // 初始化一个WXWebpageObject，填写url
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = mShareUrl;

        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = mShareTitle;
        msg.description = mShareDesc;
        if (shareBitmap == null) {
            shareBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
        }
        msg.thumbData = Util.bmpToByteArray(shareBitmap, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage";
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
        // Clears the field after sending, so a later call on this instance decodes a fresh icon
        // instead of reusing this bitmap.
        shareBitmap = null;

    }

    /**
     * Works like shareToWeiXin, but sends the same webpage card to the Moments timeline scene
     * instead of a chat.
     */
    private void shareToMoment(){

        api = WXAPIFactory.createWXAPI(mContext, WXEntryActivity.APP_ID, true);
        api.registerApp(WXEntryActivity.APP_ID);
        // 初始化一个WXWebpageObject，填写url
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = mShareUrl;
        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = mShareTitle;
        msg.description = mShareDesc;
        if (shareBitmap == null) {
            shareBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
        }
        msg.thumbData=Util.bmpToByteArray(shareBitmap, true);
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage";
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;// 表示分享到朋友圈

        api.sendReq(req);
        shareBitmap = null;

    }

    /**
     * Sends shareBitmap as a full image to a WeChat chat, with a 60x60 thumbnail scaled without
     * filtering; shareBitmap must be non-null when this runs.
     */
    public void shareImageToWeiXin(){
        api = WXAPIFactory.createWXAPI(mContext, WXEntryActivity.APP_ID, true);
        api.registerApp(WXEntryActivity.APP_ID);
        Bitmap tempbitmap;
        // 初始化a一个WXImageObject对象
        tempbitmap = shareBitmap;
        WXImageObject imgObj = new WXImageObject(tempbitmap );

        // 用WXImageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;


        Bitmap thumbBmp = Bitmap.createScaledBitmap(tempbitmap, 60, 60, false);
        // The source bitmap is recycled as soon as the thumbnail copy exists. After this
        // shareBitmap cannot be drawn or shared again, so this method can run only once per
        // bitmap.
        tempbitmap .recycle();
        msg.thumbData = Util.bmpToByteArray(thumbBmp, false);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img" ;
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);

    }

    /**
     * Moments version of shareImageToWeiXin. Its thumbnail is scaled with filtering turned on,
     * which gives a smoother 60x60 image, and the source bitmap is recycled in the same way.
     */
    public void shareImageToMoment(){
        api = WXAPIFactory.createWXAPI(mContext, WXEntryActivity.APP_ID, true);
        api.registerApp(WXEntryActivity.APP_ID);
        Bitmap bitNew ;

        // 初始化a一个WXImageObject对象
        bitNew = shareBitmap;
        WXImageObject imgObj = new WXImageObject(bitNew );

        // 用WXImageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;


        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitNew, 60, 60, true);
        bitNew .recycle();
        msg.thumbData = Util.bmpToByteArray(thumbBmp, false);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img" ;
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);

    }

    /**
     * A single static listener shared by every instance. onCancel sets WXEntryActivity.cancelShare
     * and shows a toast. onComplete sends a "share_success" broadcast through
     * DalnorenBroadcastUtils. onError shows the SDK's message and code joined by a dash.
     */
    public static IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            WXEntryActivity.cancelShare = true;
            Global.showToast("用户取消",mContext);
        }
        @Override
        public void onComplete(Object response) {

            DalnorenBroadcastUtils broadcastutil = new DalnorenBroadcastUtils(mContext);
            broadcastutil.sendBroadcast("share_success",null);
        }
        @Override

        public void onError(UiError e) {
            Global.showToast(e.errorMessage+ "-" + e.errorCode,mContext);
        }

    };

    /**
     * Shares a link card to QQ using the default share type, with the title, summary and target
     * URL taken from the fields.
     */
    public void shareToQQ() {

        TENCENT = Tencent.createInstance("YOUR_QQ_APP_ID", mContext.getApplicationContext());
        final Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, mShareTitle);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, mShareDesc);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, mShareUrl);
        // Addresses that start with "http", which also covers "https", go to QQ as a remote image
        // URL. Anything else, including an empty address, causes the app icon to be written as a
        // PNG at quality 70 to a fixed sharepic.png path under Global.getPath, and that path is
        // passed as a local image.
        if (!TextUtils.isEmpty(mShareImage) && (mShareImage.startsWith("http") || mShareImage.startsWith("https"))) {
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, mShareImage);
        } else {
            String path = Global.getPath(mContext) + File.separator + "com_dalnoren_xiaoqu_thumbnail" + File.separator + "sharepic.png";
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
            try {
                ImageUtils.saveImageToSD(mContext, path, bitmap, Bitmap.CompressFormat.PNG, 70);
            } catch (IOException e) {
                // A failed save is only logged; the local path is still put in the Bundle.
                e.printStackTrace();
            }
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, path);
        }
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME, mContext.getResources().getString(R.string.app_name));
        // The context is cast to Activity here and in shareImageToQQ, so both QQ methods need an
        // Activity context.
        TENCENT.shareToQQ((Activity) mContext, params, qqShareListener);
    }


    /**
     * 分享图片到QQ，网络图片直接传地址，否则先保存到本地再分享
     */

    public void shareImageToQQ() {

        // Shares shareBitmap to QQ as an image using share type 5, with no title, summary or link.
        // The bitmap is saved to the same sharepic.png path that shareToQQ uses for its icon, so
        // each share overwrites that file.
        TENCENT = Tencent.createInstance("YOUR_QQ_APP_ID", mContext.getApplicationContext());
        final Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, 5);
        if (!TextUtils.isEmpty(mShareImage) && (mShareImage.startsWith("http") || mShareImage.startsWith("https"))) {
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, mShareImage);
        } else {
            String path = Global.getPath(mContext) + File.separator + "com_dalnoren_xiaoqu_thumbnail" + File.separator + "sharepic.png";
            Bitmap bitmap = shareBitmap;
            try {
                ImageUtils.saveImageToSD(mContext, path, bitmap, Bitmap.CompressFormat.PNG, 70);
            } catch (IOException e) {
                e.printStackTrace();
            }
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, path);

        }
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME, mContext.getResources().getString(R.string.app_name));
        TENCENT.shareToQQ((Activity) mContext, params, qqShareListener);
    }


}
