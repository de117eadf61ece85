package com.dalnoren.xiaoqu.data;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.activity.BaseActivity;
import com.dalnoren.xiaoqu.activity.LoginActivity;
import com.dalnoren.xiaoqu.activity.RedPacketGuActivity;
import com.dalnoren.xiaoqu.activity.RedpacketInfoActivity;
import com.dalnoren.xiaoqu.activity.ShareActivity;
import com.dalnoren.xiaoqu.activity.TabViewWebActivity;
import com.dalnoren.xiaoqu.activity.WebActivity;
import com.dalnoren.xiaoqu.alipay.AliPayUtils;
import com.dalnoren.xiaoqu.bean.DalnorenJsBean;
import com.dalnoren.xiaoqu.utils.BrowseImagesUtils;
import com.dalnoren.xiaoqu.utils.DalnorenBroadcastUtils;
import com.dalnoren.xiaoqu.utils.DateTime;
import com.dalnoren.xiaoqu.utils.OpenWXPayUtils;
import com.dalnoren.xiaoqu.utils.QQLoginUtils;
import com.dalnoren.xiaoqu.utils.RequestPermissionUtils;
import com.dalnoren.xiaoqu.utils.WeiXinLoginUtils;
import com.dalnoren.xiaoqu.view.CustomWebView;
import com.dalnoren.xiaoqu.view.EditTextItemView;
import com.dalnoren.xiaoqu.view.MyProgressDialog;
import com.dalnoren.xiaoqu.view.MyWebView;
import com.dalnoren.xiaoqu.view.SharePopupWindow;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.permissions.RxPermissions;
import com.luck.picture.lib.tools.DoubleUtils;
import com.luck.picture.lib.tools.PictureFileUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Most branches cast the stored Context to Activity, so an instance is meant to be built with an
 * Activity as its context.
 */
public class TypevauleGotoDictionary {

    /**
     * Static, so it is replaced by each command on any instance; listeners that run later copy the
     * callback tag into a final local instead of reading it from here.
     */
    public static DalnorenJsBean mCurrDalnorenJaBean;
    /**
     * Updated only for link-form commands, so after a JSON command it still holds the map from the
     * last link command.
     */
    public static HashMap<String, String> mCurrHashMap;

    /**
     * Static so the capture file's path outlives this instance while the camera app runs.
     */
    public static String cameraPath = "";

    /************************
     * *JS调用操作指令字典
     * */
    private final String DALNOREN_APP_BASE = "http://dalnoren-app/";
    //打开新窗口
    private final String GOTOPAGE = "gotopage";
    //关闭当前窗口
    private final String CLOSE_WINDOW = "close_window";

    //刷新当前窗口
    private final String REFRESH_WINDOW = "refresh_window";
    //关闭当前窗口并且打开一个新窗口
    private final String CLOSE_OPEN_NEW_WINDOW = "close_open_new_window";
    //打开一个新窗口
    private final String OPEN_NEW_WINDOW = "open_new_window";
    //分享
    private final String SHARE = "share";
    //打开相册或拍照
    private final String OPEN_GALLERY = "open_gallery";
    //退出登陆
    private final String LOGOUT = "logout";
    //获取地图经纬度
    private final String GET_LOCATION = "getlocation";
    //加载大图
    private final String LOAD_ALBUM = "view_hd_images";
    //开启等待
    private final String OPEN_LOADING = "coco_loading";
    //关闭等待
    private final String CLOSE_LOADING = "coco_close_loading";
    //开启提示
    private final String OPEN_ALERT = "open_alert";
    //开启确认提示框
    private final String OPEN_CONFIRM_ALERT = "confirm";
    //打开提示对话框
    private final String OPEN_ALERT_DIALOG = "open_alert_dialog";
    //调用确认框
    private final String OPEN_CONFIRM_DIALOG = "open_confirm_dialog";
    //页面主动刷新数据
    private final String PULL_REFRESH_WINDOW = "pull_refresh_window";
    //点击支付
    private final String CALL_PAY = "payonline";
    //调用输入框
    private final String CALL_EDIT_DIALOG = "prompt";
    //打开标签导航页面
    private final String OPEN_TAB_VIEW = "open_tabview";
    //发起聊天
    private final String START_CHAT = "start_chat";
    //发起群聊
    private final String START_GROUP_CHAT = "start_group_chat";
    //打开新窗口 禁止刷新
    private final String FORBID_REFRESH = "ban_refresh";
    //赠送礼物
    private final String SEND_GIFT = "give_gift";
    //切换语言
    private final String SWITCH_LANGUAGE = "change_language";
    //播放视频
    private final String PLAY_VIDEO = "open_video";
    //打开设置页面
    private final String SETTING_NOTICE = "setting";
    //配置右侧Toolbar按钮
    private final String RIGHT_BUTTON_ITEM = "right_button_item";
    //发表朋友圈
    private final String PUBLISH_MOMENT_DYNAMIC = "add_circle";
    //开启EVAS
    private final String START_EVAS = "start_evas";
    //绑定第三方帐号-微信、QQ
    private final String BING_THIRD_ACCOUNT = "bind_third";
    //查看红包详情
    private final String HONGBAO_DETAIL = "hongbao_detail";


    /**
     * Host hook for toolbar, loading and EVAS commands; each branch that uses it does nothing when
     * it is unset.
     */
    private OnConfigureToolbarRightListener onConfigureToolbarRightListener;
    /**
     * Web view that receives every JavaScript callback this class sends, and the fallback target
     * for ban_refresh.
     */
    private CustomWebView mWebview;
    /**
     * Tab web view used for in-place navigation by gotopage and, when it has no current URL yet,
     * by ban_refresh.
     */
    private MyWebView myWebView = null;
    private LinearLayout mLinearRoot;
    private MyProgressDialog myProgressDialog;
    private Context mContext;
    /**
     * Reused by every date pick; only year, month and day are set, so its other fields keep the
     * values from when this object was built.
     */
    private Calendar calendar = Calendar.getInstance(Locale.CHINA);


    private ArrayList<LocalMedia> selectList = new ArrayList<>();
    private Handler mHandler = new Handler();
    /**
     * Kept across share commands so a popup that is still showing is reused, and set back to null
     * once a share succeeds so the next share builds a new popup.
     */
    private SharePopupWindow mSharePopupWindow;
    /**
     * Callback tag of the latest share command, read later by the share_success receiver.
     */
    private String mShareCallback;

    /**
     * Only the most recent WeChat pay helper is kept; an older one is unregistered before it is
     * replaced.
     */
    private OpenWXPayUtils mWXPayUtils;

    public DalnorenBroadcastUtils mWXShareSuccessBroadcast;

    //构造
    public TypevauleGotoDictionary(Context context) {
        // The share_success receiver is registered here, once per instance, and stays active until
        // unregisterBoradcast.
        this.mContext = context;
        mWXShareSuccessBroadcast = new DalnorenBroadcastUtils(mContext);
        mWXShareSuccessBroadcast.receiveBroadcast("share_success")
                .setOnReceivebroadcastListener(new DalnorenBroadcastUtils.OnReceiveBroadcastListener() {
                    @Override
                    public void receiveReturn(Intent intent) {
                        // With no popup there is no pending share to report, so a success
                        // broadcast is ignored.
                        if (mSharePopupWindow != null) {
                            // The share type is concatenated with "" so a non-string value also
                            // becomes text for the callback.
                            String shareType = mSharePopupWindow.getmShareType() + "";
                            String url = "javascript:c3_navtive_user.callback('" + jsString(mShareCallback)
                                    + "','" + jsString(shareType) + "');";
                            mWebview.loadUrl(url);
                            mSharePopupWindow.dismiss();
                            mSharePopupWindow = null;
                        }
                    }
                });
    }

    public void setWebview(CustomWebView webview) {
        this.mWebview = webview;
    }

    //设置支持多个MyWebview标签
    public void setMyWebview(MyWebView myWebView) {
        this.myWebView = myWebView;
    }

    public void setRootView(LinearLayout mlinRoot) {
        this.mLinearRoot = mlinRoot;
    }


    /**********
     * 处理链接
     */
    public void gotoViewChoose(String coco3gurl) {
        try {
            // The whole command is URL-decoded once before parsing; if decoding throws, the raw
            // string is used as is.
            coco3gurl = URLDecoder.decode(coco3gurl, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.e("JS_Action", coco3gurl);
        Map<String, String> data;
        // Link form: the query map becomes the bean's data, and coco3gurl keeps the full link for
        // the prefix tests below.
        if (coco3gurl.startsWith(DALNOREN_APP_BASE)) {
            mCurrHashMap = Global.parseCustomUrl(coco3gurl);
            mCurrDalnorenJaBean = new DalnorenJsBean();
            mCurrDalnorenJaBean.data = mCurrHashMap;
        } else {
            Gson gson = new Gson();
            mCurrDalnorenJaBean = gson.fromJson(coco3gurl, DalnorenJsBean.class);
            // JSON form: the protocol field replaces coco3gurl, so the startsWith tests below
            // compare against the bare action name.
            coco3gurl = mCurrDalnorenJaBean.protocol;
        }
        //data转为Map
        if (mCurrDalnorenJaBean.data instanceof Map) {
            // Data that is not a JSON object or map leaves data null, and the branches read it
            // without any check.
            data = (Map<String, String>) mCurrDalnorenJaBean.data;
        } else {
            data = null;
        }
        //打开新窗口
        if (coco3gurl.startsWith(GOTOPAGE)) {
            // A token and a timestamp are added by Global.addTokenAndTime before loading; target
            // "blank" opens a new WebActivity, while "self" and any other value load in the tab
            // web view.
            coco3gurl = Global.addTokenAndTime(mContext, true, data.get("url"));
            if ("self".equals(data.get("target"))) {
                myWebView.loadUrl(coco3gurl);
            } else if ("blank".equals(data.get("target"))) {
                // Request code 103 lets the current page tell when this child window returns.
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", coco3gurl);
                ((Activity) mContext).startActivityForResult(intent, 103);//界面需要刷新
            } else {
                myWebView.loadUrl(coco3gurl);
            }

        } else if (coco3gurl.startsWith(OPEN_GALLERY)) {//打开相册或拍照
            // is_shoot "1" goes to the camera; any other value opens the picker, and is_cut "1"
            // turns on cropping.
            if (TextUtils.equals("1", data.get("is_shoot"))) {//拍照
                startCamera();
            } else {//打开相册
                // The camera permission is requested before the picker opens because the picker
                // also shows a camera button.
                new RequestPermissionUtils(mContext).aleraPermission(Manifest.permission.CAMERA, 1);
                openGallery(data.get("need_nums"), TextUtils.equals("1", data.get("is_cut")) ? 1 : 0);
            }
        } else if (coco3gurl.startsWith(SHARE)) {//分享
            // A popup that is already showing is reused as it is, so new data sent while it is
            // visible does not reach it.
            if (mSharePopupWindow == null || !mSharePopupWindow.isShowing()) {
                mSharePopupWindow = new SharePopupWindow(mContext, data);
            }
            mShareCallback = mCurrDalnorenJaBean.callback;
            // The callback is sent later by the share_success receiver in the constructor, not
            // here.
            mSharePopupWindow.showAtLocation(mLinearRoot, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else if (coco3gurl.startsWith(CLOSE_WINDOW)) {//关闭当前窗口
            //是否需要刷新
            if (TextUtils.equals("1", data.get("isrefresh"))) {
                //成功标志
                ((Activity) mContext).setResult(1011);
            }
            ((Activity) mContext).finish();
        } else if (coco3gurl.startsWith(REFRESH_WINDOW)) {//刷新当前窗口
            // Refresh is not done here; it is sent as a return_update_flag broadcast for whichever
            // screens listen for it.
            new DalnorenBroadcastUtils(mContext).sendBroadcast("return_update_flag", null);
        } else if (coco3gurl.startsWith(CLOSE_OPEN_NEW_WINDOW)) {//关闭当前窗口并且打开一个新窗口
            ((Activity) mContext).finish();

            try {
                // Only newtag "login" opens a screen; the try block stops any error from escaping
                // after the current window has already been asked to finish.
                String newTag = data.get("newtag");
                if ("login".equals(newTag)) {
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    mContext.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (coco3gurl.startsWith(OPEN_NEW_WINDOW)) {//打开一个新窗口
            // newtag picks the screen; hongbao_detail passes the packet id with action 1, and an
            // unknown tag does nothing.
            String newTag = data.get("newtag");
            if ("login".equals(newTag)) {
                Intent intent = new Intent(mContext, LoginActivity.class);
                mContext.startActivity(intent);
            } else if (HONGBAO_DETAIL.equals(newTag)) {//查看红包详情
                Intent intent = new Intent(mContext, RedpacketInfoActivity.class);
                intent.putExtra("redpacket_id", data.get("id"));
                intent.putExtra("action", 1);
                mContext.startActivity(intent);
            } else if (TextUtils.equals("hongbaogu", newTag)) {
                Intent intent = new Intent(mContext, RedPacketGuActivity.class);
                mContext.startActivity(intent);
            } else if (TextUtils.equals("recom_register", newTag)) {
                Intent intent = new Intent(mContext, ShareActivity.class);
                mContext.startActivity(intent);
            }
        } else if (coco3gurl.startsWith(LOGOUT)) {//退出登陆
            // Stored user data is cleared before the login screen starts.
            Global.clearAllData(mContext);
            Intent intent = new Intent(mContext, LoginActivity.class);
            mContext.startActivity(intent);
            //退出所有Activity
            if (BaseActivity.CONTEXTLIST != null) {
                // Every activity in BaseActivity.CONTEXTLIST is finished, and then the list is
                // emptied so none is finished a second time.
                for (int i = 0; i < BaseActivity.CONTEXTLIST.size(); i++) {
                    ((Activity) BaseActivity.CONTEXTLIST.get(i)).finish();
                }
                BaseActivity.CONTEXTLIST.clear();
            }
            // The page callback is sent last, after the activities have been asked to finish.
            String url = "javascript:c3_navtive_user.callback('" + jsString(mCurrDalnorenJaBean.callback) + "')";
            mWebview.loadUrl(url);
        } else if (coco3gurl.startsWith(PULL_REFRESH_WINDOW)) { //页面主动刷新数据
            new DalnorenBroadcastUtils(mContext).sendBroadcast("return_update_flag", null);
        } else if (coco3gurl.startsWith(GET_LOCATION)) {//请求经纬度
            // No location lookup is done here; the user only sees a toast.
            Global.showToast("获取经纬度还未做好", mContext);
        } else if (coco3gurl.startsWith(LOAD_ALBUM)) {  //大图浏览
            try {
                // index is compared with each image's id, not used as a position; for example
                // index "7" with images [{id:"3"},{id:"7"}] gives position 1, and no match gives
                // 0.
                String id = String.valueOf(data.get("index"));
                String decode = URLDecoder.decode(data.get("images"), "utf-8");
                int position = 0;
                Type type = new TypeToken<ArrayList<Map<String, String>>>() {
                }.getType();
                ArrayList<Map<String, String>> arrayList = new Gson().fromJson(decode, type);
                // The loop breaks at the first match, so with duplicate ids the earliest one wins.
                for (int i = 0; i < arrayList.size(); i++) {
                    if (TextUtils.equals(id, arrayList.get(i).get("id"))) {
                        position = i;
                        break;
                    }
                }
                BrowseImagesUtils.browseImages(mContext, arrayList, position);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (coco3gurl.startsWith(OPEN_LOADING)) {//开启等待
            // The empty string is passed as the loading text.
            if (onConfigureToolbarRightListener != null) {
                onConfigureToolbarRightListener.showLoading("");
            }
        } else if (coco3gurl.startsWith(CLOSE_LOADING)) {//关闭等待
            if (onConfigureToolbarRightListener != null) {
                onConfigureToolbarRightListener.closeLoading();
            }
        } else if (coco3gurl.startsWith(OPEN_CONFIRM_ALERT)) {//开启提示
            // Tested before open_alert_dialog and open_alert, and both confirm and
            // open_confirm_dialog show a Cancel button.
            openAlertDialog(data.get("title"), data.get("message"), mCurrDalnorenJaBean.callback, true);
        } else if (coco3gurl.startsWith(OPEN_ALERT_DIALOG)) {   //打开提示对话框
            // Must stay before the open_alert test, because "open_alert_dialog" also starts with
            // "open_alert" and would otherwise only show a toast.
            openAlertDialog(data.get("title"), data.get("message"), mCurrDalnorenJaBean.callback, false);
        } else if (coco3gurl.startsWith(OPEN_ALERT)) {  //message提示
            Global.showToast(data.get("message"), mContext);
        } else if (coco3gurl.startsWith(OPEN_CONFIRM_DIALOG)) { //调用确认框
            openAlertDialog(data.get("title"), data.get("message"), mCurrDalnorenJaBean.callback, true);
        } else if (coco3gurl.startsWith(CALL_PAY)) {    //点击支付
            try {
                // Copied into a final local because the static bean may be replaced by another
                // command before the payment finishes.
                final String payCallback = mCurrDalnorenJaBean.callback;
                String type = data.get("type");
                // type is matched ignoring case; a missing type, or a price that Float.parseFloat
                // rejects, ends in the catch below with no callback.
                if (type.equalsIgnoreCase("alipay")) {
                    new AliPayUtils(mContext).payV2(data.get("orderid"), data.get("goodsname"), data.get("goodsdetail"), Float.parseFloat(data.get("price")))
                            .setOnAliPaySuccessListener(new AliPayUtils.OnAliPaySuccessListener() {
                                @Override
                                public void aliPaySuccess() {
                                    // Alipay success only broadcasts refresh flags; no JavaScript
                                    // callback is sent for it.
                                    new DalnorenBroadcastUtils(mContext).sendBroadcast("refresh_userinfo_flag", null);
                                    new DalnorenBroadcastUtils(mContext).sendBroadcast("return_update_flag", null);
                                }
                            });
                } else if (type.equalsIgnoreCase("weixin")) {
                    // The previous helper's receiver is released first, so only the newest WeChat
                    // payment listens for a result.
                    if (mWXPayUtils != null) {
                        mWXPayUtils.unregisterBoardcast();
                    }
                    mWXPayUtils = new OpenWXPayUtils(mContext,
                            data.get("orderid"),
                            data.get("goodsname"),
                            data.get("goodsdetail"),
                            Float.parseFloat(data.get("price")))
                            .setOnPayCompleteListener(new OpenWXPayUtils.OnPayCompleteListener() {
                                @Override
                                public void payComplete(int errCode) {
                                    // The callback is sent whatever errCode is, so the page has to
                                    // check the payment result itself.
                                    String url = "javascript:c3_navtive_user.callback('" + jsString(payCallback) + "');";
                                    mWebview.loadUrl(url);
                                    new DalnorenBroadcastUtils(mContext).sendBroadcast("refresh_userinfo_flag", null);
                                    new DalnorenBroadcastUtils(mContext).sendBroadcast("return_update_flag", null);
                                }
                            });
                    mWXPayUtils.pay();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (coco3gurl.startsWith(CALL_EDIT_DIALOG)) {    //调用输入框
            callEditDialog(data, mCurrDalnorenJaBean.callback);
        } else if (coco3gurl.startsWith(OPEN_TAB_VIEW) || coco3gurl.startsWith("http://dalnoren-app/open_tabview")) {  //打开标签导航页面
            // For the link form the values come from mCurrHashMap; for JSON they come from data,
            // and both hold the same command's arguments.
            String title;
            String content;
            if (coco3gurl.startsWith("http://dalnoren-app/open_tabview")) {
                title = mCurrHashMap.get("title");
                content = mCurrHashMap.get("content");
            } else {
                title = data.get("title");
                content = data.get("content");
            }
            if (!TextUtils.isEmpty(content)) {
                Gson gson = new Gson();
                // content must be a JSON array of objects; the parsed list goes to
                // TabViewWebActivity as a serializable extra, and empty content opens nothing.
                ArrayList<HashMap<String, Object>> tabList = gson.fromJson(content, new TypeToken<ArrayList<HashMap<String, Object>>>() {
                }.getType());
                Intent tabViewWebActivity = new Intent(mContext, TabViewWebActivity.class);
                tabViewWebActivity.putExtra("title", title);
                tabViewWebActivity.putExtra("content", tabList);
                mContext.startActivity(tabViewWebActivity);
            }
        } else if (coco3gurl.startsWith(START_CHAT) || coco3gurl.startsWith(START_GROUP_CHAT)) {    //发起聊天
        } else if (coco3gurl.startsWith(FORBID_REFRESH)) {  //打开新窗口 禁止刷新
            // An empty url shows a toast and stops before any navigation.
            String url = data.get("url");
            if (TextUtils.isEmpty(url)) {
                Global.showToast(mContext.getResources().getString(R.string.url_empty), mContext);
                return;
            }
            String finalUrl = Global.addTokenAndTime(mContext, true, url);
            if ("self".equals(data.get("target"))) {
                // The tab web view is used only while it exists and has no current URL; otherwise
                // the main web view loads the page.
                if (myWebView != null && TextUtils.isEmpty(myWebView.getCurrentUrl())) {
                    myWebView.loadUrl(finalUrl);
                } else {
                    mWebview.loadUrl(finalUrl);
                }
            } else if ("blank".equals(data.get("target"))) {
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", finalUrl);
                ((Activity) mContext).startActivityForResult(intent, 103);//界面需要刷新
            } else {
                if (myWebView != null && TextUtils.isEmpty(myWebView.getCurrentUrl())) {
                    myWebView.loadUrl(finalUrl);
                } else {
                    mWebview.loadUrl(finalUrl);
                }
            }
        } else if (coco3gurl.startsWith(SEND_GIFT)) {   //赠送礼物
        } else if (coco3gurl.startsWith(SWITCH_LANGUAGE)) { //切换语言
        } else if (coco3gurl.startsWith(PLAY_VIDEO)) {  //播放视频
        } else if (coco3gurl.startsWith(SETTING_NOTICE)) {  //打开设置页面
        } else if (coco3gurl.startsWith(RIGHT_BUTTON_ITEM)) {   //配置右侧Toolbar按钮
            // Passes the whole bean, not just data, so the listener can also read its callback.
            configureToolbarRight(mCurrDalnorenJaBean);
        } else if (coco3gurl.startsWith(PUBLISH_MOMENT_DYNAMIC)) {  //发表朋友圈
        } else if (coco3gurl.startsWith(START_EVAS)) {  //开启EVAS
            // Only the callback tag is passed on; the listener decides how EVAS starts and reports
            // back.
            startEvas(mCurrDalnorenJaBean.callback);
        } else if (coco3gurl.startsWith(BING_THIRD_ACCOUNT)) {  //绑定第三方QQ微信
            // Only "qq" and "weixin" are handled; a WeChat login failure is ignored and sends no
            // callback.
            String third_type = data.get("third_type");
            final String bindCallback = mCurrDalnorenJaBean.callback;
            if (TextUtils.equals("qq", third_type)) {
                new QQLoginUtils(mContext).login()
                        .setQQLoginCompleteListener(new QQLoginUtils.QQLoginCompleteListener() {
                            @Override
                            public void logincomplete(String openid, String nickname, String headimgurl) {
                                String result = openid + "," + nickname + "," + headimgurl;
                                Log.e("绑定第三方", result);
                                String url = "javascript:c3_navtive_user.callback('" + jsString(bindCallback) + "','" + jsString(result) + "');";
                                mWebview.loadUrl(url);
                            }
                        });
            } else if (TextUtils.equals("weixin", third_type)) {
                new WeiXinLoginUtils(mContext).login().fetchUserInfo()
                        .setWXLoginCompleteListener(new WeiXinLoginUtils.WXLoginCompleteListener() {
                            @Override
                            public void logincomplete(String openid, String nickname, String headimgurl) {
                                String result = openid + "," + nickname + "," + headimgurl;
                                Log.e("绑定第三方", result);
                                String url = "javascript:c3_navtive_user.callback('" + jsString(bindCallback) + "','" + jsString(result) + "');";
                                mWebview.loadUrl(url);
                            }
                        })
                        .setWXLoginFailureListener(new WeiXinLoginUtils.WXLoginFailureListener() {
                            @Override
                            public void loginfailure() {

                            }
                        });
            }
        }
    }

    /**
     * 记录已选的图片
     *
     * @param list
     */
    public void setSelectedImageList(ArrayList<LocalMedia> list) {
        // Stores the list passed in by reference, not a copy.
        this.selectList = list;
    }

    /**
     * 打开相册
     *
     * @param need_nums
     */
    public void openGallery(String need_nums, int cut) {
        // A missing or empty need_nums opens nothing; otherwise it must be a whole number, and it
        // becomes the picker's maximum selection.
        if (TextUtils.isEmpty(need_nums)) {
            return;
        }
        boolean isCrop = (cut == 1);
        // 进入相册
        int max = Integer.parseInt(need_nums);
        // The result comes back to the Activity under PictureConfig.CHOOSE_REQUEST; cropping uses
        // a 1:1 ratio at 150×150.
        PictureSelector.create((Activity) mContext)
                .openGallery(PictureMimeType.ofImage())// 图片
                .maxSelectNum(max)// 最大图片选择数量
                .minSelectNum(1)// 最小选择数量
                .imageSpanCount(3)// 每行显示个数
                .selectionMode(PictureConfig.MULTIPLE)// 多选
                .previewImage(true)// 是否可预览图片
                .previewVideo(true)// 是否可预览视频
                .enableCrop(isCrop)// 是否裁剪
                .compressGrade(3)// luban压缩档次
                .isCamera(true)// 是否显示拍照按钮
                .isZoomAnim(true)// 图片列表点击 缩放效果
                .withAspectRatio(1, 1)// 裁剪比例 如16:9 3:2 3:4 1:1 可自定义
                .cropWH(150, 150)// 裁剪宽高比，设置如果大于图片本身宽高则无效
                .compress(true)// 是否压缩
                .scaleEnabled(true)// 裁剪是否可放大缩小图片
                .compressMode(2)// 压缩模式
                .glideOverride(160, 160)// glide 加载宽高，越小图片列表越流畅，但会影响列表图片浏览的清晰度
                .circleDimmedLayer(false)// 是否圆形裁剪
                .forResult(PictureConfig.CHOOSE_REQUEST);
    }

    /**
     * 启动相机
     */
    public void startCamera() {
        // Storage permission is asked for first; the camera only starts once onNext receives true.
        RxPermissions mRxPermissions = new RxPermissions((Activity) mContext);
        mRxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE) //请求读取手机存储权限
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        if (aBoolean) {
                            // Taps that come too fast are ignored, so one command cannot start the
                            // camera twice.
                            if (!DoubleUtils.isFastDoubleClick()) {
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Nothing happens when no app can handle ACTION_IMAGE_CAPTURE.
                                if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
                                    File imageFile = PictureFileUtils.createCameraFile(mContext,
                                            PictureMimeType.ofImage(), "");
                                    // The camera app writes the photo to this file through
                                    // EXTRA_OUTPUT, and the result comes back under request code
                                    // 909.
                                    cameraPath = imageFile.getAbsolutePath();
                                    Uri imageUri = parUri(imageFile);
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                    ((Activity) mContext).startActivityForResult(takePictureIntent, 909);
                                }
                            }
                        } else {
                            Global.showToast(mContext.getString(R.string.picture_camera), mContext);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * On Android 6.0 and later the file is shared through a FileProvider content Uri with
     * authority "<package name>.provider"; older versions get a plain file Uri.
     */
    private Uri parUri(File imageFile) {
        Uri imageUri;
        String authority = mContext.getPackageName() + ".provider";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            imageUri = FileProvider.getUriForFile(mContext, authority, imageFile);
        } else {
            imageUri = Uri.fromFile(imageFile);
        }
        return imageUri;
    }

    /**
     * 打开提示对话框
     *
     * @param title
     * @param mesage
     */
    public void openAlertDialog(String title, String mesage, final String callbackTag, boolean showCancels) {
        // The callback tag is sent only when the user presses Confirm; Cancel, when shown, just
        // closes the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(mesage);
        builder.setPositiveButton(mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        // The tag is escaped with jsString so that text such as a quote cannot end
                        // the JavaScript string literal early.
                        String url = "javascript:c3_navtive_user.callback('" + jsString(callbackTag) + "');";
                        mWebview.loadUrl(url);
                    }
                });
            }
        });
        // showCancels adds a Cancel button that has no listener, so it sends no callback.
        if (showCancels) {
            builder.setNegativeButton(mContext.getResources().getString(R.string.cancel), null);
        }
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * format "radio" opens a single-choice list and "text" opens a text box, or a date picker when
     * type is set; any other format, or a radio without primaryValues, shows nothing.
     */
    private void callEditDialog(Map<String, String> data, String callbackTag) {
        String defalutValue = data.get("defaultValue");
        String format = data.get("format");
        // format is matched ignoring case.
        if ("radio".equalsIgnoreCase(format)) { //单选
            String primaryValues = data.get("primaryValues");
            if (!TextUtils.isEmpty(primaryValues)) {
                openRadioDialog(defalutValue, primaryValues, callbackTag);

            }

        } else if ("text".equalsIgnoreCase(format)) {
            String type = data.get("type");
            // A non-empty type is passed on as the date format for DateTime.getDateFormated.
            if (TextUtils.isEmpty(type)) {   //默认文本输入
                openTextDialog(data.get("title"), defalutValue, callbackTag);
            } else {                        //打开时间选择
                openDateTimeDialog(defalutValue, type, callbackTag);
            }
        }


    }

    /**
     * 打开一个单选的Dialog
     *
     * @param defalutValue
     * @param primaryValues
     * @param callbackTag
     */
    private void openRadioDialog(String defalutValue, String primaryValues, final String callbackTag) {
        try {
            // primaryValues arrives URL-encoded and is decoded once more before it is parsed as
            // JSON.
            primaryValues = URLDecoder.decode(primaryValues, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String[] names;
        final String[] ids;

        Gson gson = new Gson();
        // Expects a JSON array of objects with name and id; a null or empty list shows no dialog.
        ArrayList<LinkedTreeMap<String, String>> list = gson.fromJson(primaryValues, ArrayList.class);

        // If no id matches, the first row starts checked.
        int selcttedIndex = 0;
        if (list != null && list.size() > 0) {
            names = new String[list.size()];
            ids = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                LinkedTreeMap<String, String> mapInfo = list.get(i);
                names[i] = mapInfo.get("name");
                ids[i] = mapInfo.get("id") + "";
                // The loop does not break, so with duplicate ids the last match is checked; for
                // example ids ["a","b","b"] with default "b" select index 2.
                if (ids[i].equalsIgnoreCase(defalutValue)) {
                    selcttedIndex = i;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle("单选");
            // The first tap sends that row's id to the page and closes the dialog; there is no
            // separate confirm step.
            builder.setSingleChoiceItems(names, selcttedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            // ids and which are captured by the listener, so the id sent is the
                            // one for the row that was tapped.
                            String url = "javascript:c3_navtive_user.callback('" + jsString(callbackTag) + "','" + jsString(ids[which]) + "');";
                            mWebview.loadUrl(url);
                        }
                    });
                    dialog.dismiss();
                }
            });

            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    /**
     * Confirm sends the typed text and a return_update_flag broadcast; Cancel only closes the
     * dialog.
     */
    private void openTextDialog(String title, String defaultStringValue, final String callbackTag) {
        final EditTextItemView edit = new EditTextItemView(mContext, null);
        // The default value is shown as a hint, not filled in, so confirming without typing sends
        // whatever getText returns for an empty field.
        edit.setHintText(defaultStringValue);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(title)
                .setView(edit)
                .setPositiveButton(mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            public void run() {
                                String text = edit.getText();
                                String url = "javascript:c3_navtive_user.callback('" + jsString(callbackTag) + "','" + jsString(text) + "');";
                                mWebview.loadUrl(url);
                            }
                        });
                        // The broadcast is sent right away, while the callback runs through
                        // runOnUiThread.
                        new DalnorenBroadcastUtils(mContext).sendBroadcast("return_update_flag", null);
                        dialog.dismiss();
                    }
                }).setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * @param defaultDateTimeValue
     * @param timetype
     * @param callbackTag
     */
    private void openDateTimeDialog(String defaultDateTimeValue, final String timetype, final String callbackTag) {
        // The picker opens at 2000-01-01 unless a default is given.
        int year = 2000;
        int month = 1;
        int day = 1;
        try {
            if (!TextUtils.isEmpty(defaultDateTimeValue)) {
                // The default is read as year-month-day with a 1-based month, for example
                // "2023-04-15"; if parsing fails partway, the fields already set are kept, so
                // "2021-x-05" opens at 2021-01-01.
                String[] strs = defaultDateTimeValue.split("-");
                year = Integer.parseInt(strs[0]);
                month = Integer.parseInt(strs[1]);
                day = Integer.parseInt(strs[2]);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The picker's month is 0-based, as is Calendar.MONTH, so it is stored without
                // adjustment.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        // The shared calendar's time in milliseconds is formatted using the type
                        // given by the page.
                        String date = DateTime.getDateFormated(timetype, calendar.getTimeInMillis());
                        String url = "javascript:c3_navtive_user.callback('" + jsString(callbackTag) + "','" + jsString(date) + "');";
                        mWebview.loadUrl(url);
                    }
                });
                new DalnorenBroadcastUtils(mContext).sendBroadcast("return_update_flag", null);
            }
        };
        // month - 1 turns the 1-based default into the picker's 0-based month, so "2023-04-15"
        // opens with month index 3.
        DatePickerDialog dpDialog = new DatePickerDialog(mContext,
                android.R.style.Theme_DeviceDefault_Light_Dialog,
                onDateSetListener,
                year,
                month - 1,
                day);
        dpDialog.show();

    }

    /**
     * 关闭广播
     */
    public void unregisterBoradcast() {
        // Releases the receivers this instance may hold: the share_success one from the
        // constructor and the current WeChat pay helper's, if any.
        if (mWXShareSuccessBroadcast != null) {
            mWXShareSuccessBroadcast.unregisterBroadcast();
        }
        if (mWXPayUtils != null) {
            mWXPayUtils.unregisterBoardcast();
        }
    }

    /**
     * 配置右侧Toolbar按钮接口回调
     */
    public interface OnConfigureToolbarRightListener {
        /**
         * Implemented by the host screen; the dictionary only forwards to it and never checks the
         * outcome.
         */
        void configureToolbarRight(DalnorenJsBean dalnorenJa);

        void showLoading(String string);

        void closeLoading();

        void startEvas(String callback);
    }

    /**
     * 注册监听
     *
     * @param onConfigureToolbarRightListener
     */
    public void setOnConfigureToolbarRightListener(OnConfigureToolbarRightListener onConfigureToolbarRightListener) {
        this.onConfigureToolbarRightListener = onConfigureToolbarRightListener;
    }

    /**
     * 右侧Toolbar按钮
     */
    public void configureToolbarRight(DalnorenJsBean dalnorenJsBean) {
        // Without a listener the request is dropped and nothing is sent back to the page.
        if (onConfigureToolbarRightListener != null) {
            onConfigureToolbarRightListener.configureToolbarRight(dalnorenJsBean);
        }
    }

    public void startEvas(String callbackTag) {
        // Without a listener the callback tag is dropped and the page gets no reply.
        if (onConfigureToolbarRightListener != null) {
            onConfigureToolbarRightListener.startEvas(callbackTag);
        }
    }

    /**
     * 转义为JS单引号字符串内容
     */
    private static String jsString(String value) {
        // String.valueOf turns a null tag into the text "null", so callbacks always receive some
        // string.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Letters, digits, space and _ - . , : / are copied unchanged; every other char,
            // including quotes, backslashes, line breaks and non-ASCII text, gets escaped.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '_' || c == '-' || c == '.' || c == ',' || c == ':' || c == '/') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
