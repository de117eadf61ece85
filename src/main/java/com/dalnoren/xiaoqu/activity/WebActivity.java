/*
 * Hosts one web page in the app's wrapped web view and connects it to native features. The page
 * URL, title and refresh flag come from the Intent, and URLs under the app's own scheme prefix go
 * to the dictionary helper instead of being loaded. The page asks for native actions (toolbar
 * menus, image picks, sharing), and the results go back to the page by calling
 * c3_navtive_user.callback with a callback id and a value. That callback id is read from the
 * static TypevauleGotoDictionary.mCurrDalnorenJaBean. Picked images are uploaded, and the returned
 * URLs are passed to that callback.
 */
package com.dalnoren.xiaoqu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.bean.DalnorenJsBean;
import com.dalnoren.xiaoqu.bean.JsCallBackDataBean;
import com.dalnoren.xiaoqu.data.BaseDataBean;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.data.TypevauleGotoDictionary;
import com.dalnoren.xiaoqu.retrofit.utils.BaseListener;
import com.dalnoren.xiaoqu.retrofit.utils.IAttachmentUploadListener;
import com.dalnoren.xiaoqu.retrofit.utils.MyBasePresenter;
import com.dalnoren.xiaoqu.utils.UploadAttachmentUtils;
import com.dalnoren.xiaoqu.view.MyWebView;
import com.dalnoren.xiaoqu.view.OptionOfToolBar;
import com.dalnoren.xiaoqu.view.SharePopupWindow;
import com.dalnoren.xiaoqu.wxapi.WXEntryActivity;
import com.google.gson.Gson;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class WebActivity extends BaseToolBarActivity {
    private String mTitle = "";
    private String mUrl = "";
    /**
     * Set from the Intent in onCreate. initView and onResume both use it to decide whether pull
     * refresh is on.
     */
    private boolean mBanRefresh = false;
    private LinearLayout linearRoot;
    private MyWebView mWebView;
    private TypevauleGotoDictionary typevauleGotoDictionary;
    /**
     * Holds the images from the most recent pick. A gallery result replaces the whole list, while
     * a camera result is inserted at index 0 so that uploadOneImage picks it up.
     */
    private ArrayList<LocalMedia> selectList = new ArrayList<>();//保存选择的图片信息

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mTitle = getIntent().getStringExtra("title");
        this.mUrl = getIntent().getStringExtra("url");
        // A missing "url" extra becomes an empty string, so the contains() checks in onResume
        // never see null.
        if (mUrl == null) {mUrl = "";}
        this.mBanRefresh = getIntent().getBooleanExtra("banrefresh", false);
        initView();
        // The dictionary helper is created only when there is a URL, which is why later code
        // checks it for null.
        if (!TextUtils.isEmpty(mUrl)) {
            typevauleGotoDictionary = new TypevauleGotoDictionary(this);
            typevauleGotoDictionary.setWebview(mWebView.getCurrentWebview());
            typevauleGotoDictionary.setMyWebview(mWebView);
            // URLs with this prefix are handed to gotoViewChoose and are never loaded in the web
            // view.
            if (mUrl.startsWith("http://dalnoren-app/")) {
                typevauleGotoDictionary.gotoViewChoose(mUrl);
            } else {
                mWebView.loadUrl(mUrl);
            }
        }
    }

    @Override
    public void toolbarOption(OptionOfToolBar optionOfToolBar) {
        optionOfToolBar.titleStyle = R.style.ToolbarTitle;
        // A title already set on the option is kept, and the Intent title only fills an empty one.
        if (TextUtils.isEmpty(optionOfToolBar.title)) {
            optionOfToolBar.title = mTitle;
        }
        super.toolbarOption(optionOfToolBar);
        setToolbarBg(R.color.colorPrimary);
    }


    private void initView() {
        linearRoot = findViewById(R.id.linear_webview_root);
        mWebView = findViewById(R.id.view_my_webview);
        mWebView.setRootView(linearRoot);
        mWebView.setRefreshEnable(!mBanRefresh);
        mWebView.setOnTitleListener(new MyWebView.SetTitleListener() {
            @Override
            public void setTitle(String title) {
                // Page titles that contain "dalnoren.com", which are typically the bare URL shown
                // before a real title arrives, are ignored so the toolbar keeps the last useful
                // title.
                if (!TextUtils.isEmpty(title) && !title.contains("dalnoren.com") && mToolbar != null) {
                    mTitle = title;
                    mToolbar.setTitle(title);
                }
            }
        });
        //处理js触发toobar的菜单
        mWebView.setOnConfigMenuListener(new MyWebView.ConfigTopBarMenu() {
            @Override
            public void configmenu(DalnorenJsBean dalnorenJsBean) {
                // The JS data is cast straight to a list of maps, one map per menu item.
                ArrayList<Map> menuarray = (ArrayList<Map>) dalnorenJsBean.data;
                if (menuarray != null && menuarray.size() > 0) {
                    // Only a single item is acted on. An empty list, or one with two or more
                    // items, leaves the toolbar unchanged.
                    if (menuarray.size() == 1) {
                        configTopBarMenuFromHtml(menuarray.get(0), dalnorenJsBean.callback);

                    }


                }


            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        // A missing "url" extra leaves mUrl empty; the three checks below match substrings
        // anywhere in the URL, query included.
        if (mUrl.contains("autorefresh")) {
            mWebView.reLoadUrl();
        }
        if (mUrl.contains("performjs")) {
            // On every resume, a URL containing "performjs" makes the page's action_call_back
            // function run.
            mWebView.execJsUrl("javascript: action_call_back();");
        }
        // Runs on every resume: the "banrefresh" extra or "ban_refresh" in the URL keeps pull
        // refresh off, otherwise it is on.
        if (mBanRefresh || mUrl.contains("ban_refresh")) {
            mWebView.setRefreshEnable(false);
        } else {
            mWebView.setRefreshEnable(true);
        }
    }

    //从微信页面 返回这个页面 的时候调用
    @Override
    protected void onRestart() {
        super.onRestart();
        // After 500 ms, the static share state is read, and a successful share is reported to the
        // page's pending callback.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // A report is sent only if the share was not cancelled and a share type above zero
                // was recorded.
                if (!WXEntryActivity.cancelShare && SharePopupWindow.shareType > 0) {
                    String shareType = "" + SharePopupWindow.shareType;
                    String jsurl = "javascript:c3_navtive_user.callback('"
                            + TypevauleGotoDictionary.mCurrDalnorenJaBean.callback
                            + "','" + shareType + "');";
                    mWebView.execJsUrl(jsurl);
                    // Resetting to -1 stops the next restart from reporting the same share again.
                    SharePopupWindow.shareType = -1;
                }
            }
        }, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1011 is a custom result code that another screen returns to ask for a reload of this page.
        if (resultCode == RESULT_OK) {
            // Request code 909 is the camera return, and the photo path for it comes from
            // TypevauleGotoDictionary.cameraPath. Any other result code except 1011 is ignored.
            if (requestCode == PictureConfig.CHOOSE_REQUEST) {
                // 图片选择结果回调
                selectList = (ArrayList<LocalMedia>) PictureSelector.obtainMultipleResult(data);
                Log.e("选择图片", "onActivityResult:" + selectList.size());
                if (selectList != null && selectList.size() != 0) {
                    // One picked image goes through uploadSingleFile, and two or more go through
                    // uploadFile with a list of paths.
                    if (selectList.size() == 1) {
                        uploadOneImage();
                    } else {
                        uploadMoreImages();
                    }
                } else {
                    Global.showToast("选择头像失败", this);
                }
            } else if (requestCode == 909) {
                //拍照返回
                LocalMedia media = new LocalMedia();
                media.setPath(TypevauleGotoDictionary.cameraPath);
                // The camera photo goes in front of any earlier picks, so the upload sends only
                // the photo. The full list, earlier picks included, is then passed to
                // setSelectedImageList.
                selectList.add(0, media);
                uploadOneImage();
            }
        } else if (resultCode == 1011) {
            mWebView.reLoadUrl();
        }
    }

    //上传一张图
    public void uploadOneImage() {
        // Always uploads the first entry of selectList, so callers must fill it first.
        LocalMedia imageMedia = selectList.get(0);
        String path = "";
        // The compressed path wins over the cut path when an image has both.
        if (imageMedia.isCompressed()) {//压缩过,使用压缩路径
            path = imageMedia.getCompressPath();
        } else if (imageMedia.isCut()) {//裁剪过,使用裁剪路径
            path = imageMedia.getCutPath();
        } else {//原图
            path = imageMedia.getPath();
        }
        File singleFile = new File(path);
        // The callback id is captured now, before the asynchronous upload.
        final String callback = TypevauleGotoDictionary.mCurrDalnorenJaBean.callback;
        MyBasePresenter.getInstance(this).progressShow(true, "上传中...").uploadSingleFile(singleFile, new BaseListener() {
            @Override
            public void onSuccess(BaseDataBean baseDataBean) {
                // The server response is expected to be a Map with a "url" entry; the returned URL
                // is passed to the JS callback whose id was stored when the upload started, so a
                // command the page sends meanwhile does not take the answer.
                Map map = (Map) baseDataBean.response;
                String url = (String) map.get("url");
                String jsurl = "javascript:c3_navtive_user.callback('"
                        + callback
                        + "','" + url + "');";
                mWebView.getCurrentWebview().loadUrl(jsurl);
                //设置已选图片  可以让用户在相册 查看已选图片
                if (mWebView != null) {
                    // Both the web view and the dictionary get the same list, so each can show
                    // what is already selected.
                    mWebView.setSelectedImageList(selectList);
                }
                if (typevauleGotoDictionary != null) {
                    typevauleGotoDictionary.setSelectedImageList(selectList);
                }
            }

            @Override
            public void onFailure(BaseDataBean baseDataBean) {

            }

            @Override
            public void onError(String error) {

            }
        });
    }

    public void uploadMoreImages() {
        ArrayList<String> files_path = new ArrayList<>();
        for (int i = 0; i < selectList.size(); i++) {
            LocalMedia imageMedia = selectList.get(i);
            String path = "";
            // Here a cut-only image uses its cut path, any compressed image uses its compressed
            // path (whether cut or not), and the rest use the original path.
            if (imageMedia.isCut() && !imageMedia.isCompressed()) {//裁剪过,使用裁剪路径
                path = imageMedia.getCutPath();
            } else if (imageMedia.isCompressed() || (imageMedia.isCut() && imageMedia.isCompressed())) {//压缩过,或者裁剪同时压缩过,以最终压缩过图片为准
                path = imageMedia.getCompressPath();
            } else {//原图
                path = imageMedia.getPath();
            }
            files_path.add(path);
        }
        // The callback id is captured before the upload starts, just as for a single image.
        final String callback = TypevauleGotoDictionary.mCurrDalnorenJaBean.callback;
        MyBasePresenter myBasePresenter = new MyBasePresenter(this);
        myBasePresenter.uploadFile(files_path, true, new IAttachmentUploadListener() {
            @Override
            public void onSingleSuccess(int i, UploadAttachmentUtils.ImageAdapterMode imageAdapterMode) {


            }

            @Override
            public void onAllSuccess(ArrayList<UploadAttachmentUtils.ImageAdapterMode> mimagelist) {
                //上传成功的图片
                String path_string = "";
                // The uploaded URLs are joined with commas and the trailing comma is removed. For
                // example, "a" and "b" give "a,b,", which is trimmed to "a,b". An empty or null
                // list sends an empty string.
                if (mimagelist != null && mimagelist.size() > 0) {
                    for (int i = 0; i < mimagelist.size(); i++) {
                        path_string = path_string + mimagelist.get(i).url + ",";
                    }
                }
                if (!TextUtils.isEmpty(path_string)) {
                    path_string = path_string.substring(0, path_string.length() - 1);
                }
                Log.e("上传成功的path", path_string);
                String jsurl = "javascript:c3_navtive_user.callback('"
                        + callback
                        + "','" + path_string + "');";
                mWebView.getCurrentWebview().loadUrl(jsurl);

                //设置已选图片  可以让用户在相册 查看已选图片
                if (mWebView != null) {
                    mWebView.setSelectedImageList(selectList);
                }
                if (typevauleGotoDictionary != null) {
                    typevauleGotoDictionary.setSelectedImageList(selectList);
                }
            }


            @Override
            public void onInterrupt() {

            }
        });

    }


    //从html配置菜单
    private void configTopBarMenuFromHtml(final Map map, final String callback) {
        // The map comes from the page JSON and holds the keys title, returnTag and tagType. A
        // missing key gives null.
        final String title = (String) map.get("title");
        final String returnTag = (String) map.get("returnTag");
        //tagType 2 图片,其余 文字
        String tagType = (String) map.get("tagType");
        if (TextUtils.isEmpty(title)) {
            return;
        }
        // A tagType of exactly "2" gives an image button built from title. Any other value, null
        // included, gives a text button showing title.
        if (TextUtils.equals("2", tagType)) {
            //显示图片btn
            Handler handler = new Handler();
            // The button is added after a 20 ms delay, and the view work runs on the UI thread
            // through runOnUiThread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageView imageView = setToolbarRightImageView(title);
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    JsCallBackDataBean jsCallBackDataBean = new JsCallBackDataBean();
                                    jsCallBackDataBean.returnTag = returnTag;
                                    // A click serialises returnTag into a JsCallBackDataBean as
                                    // JSON and passes it, together with the stored callback id, to
                                    // the page.
                                    String result = new Gson().toJson(jsCallBackDataBean);
                                    String jsurl = "javascript: c3_navtive_user.callback('" + callback + "','" + result + "');";
                                    mWebView.execJsUrl(jsurl);
                                }
                            });
                        }
                    });
                }
            }, 20);

        } else {
            //显示文字btn
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView textView = setToolbarRightView(title);
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    JsCallBackDataBean jsCallBackDataBean = new JsCallBackDataBean();
                                    jsCallBackDataBean.returnTag = returnTag;
                                    String result = new Gson().toJson(jsCallBackDataBean);
                                    String jsurl = "javascript: c3_navtive_user.callback('" + callback + "','" + result + "');";
                                    mWebView.execJsUrl(jsurl);
                                }
                            });
                        }
                    });
                }
            }, 20);
        }
    }

    //从html配置菜单
    private void configTopBarTwoMenuFromHtml(String imageurl, final String returnTag, final String callback) {
        // Only absolute http or https image URLs build a button, and anything else returns with no
        // effect.
        if (TextUtils.isEmpty(imageurl)) {
            return;
        }
        // The image view is sized to wrap its content, with a 10 dp right margin and 10 dp padding
        // on each side.
        if (imageurl.startsWith("http://") || imageurl.startsWith("https://")) {
            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ImageView imageView = new ImageView(this);
            layout.rightMargin = Global.dipTopx(this, 10);
            imageView.setLayoutParams(layout);
            int x = Global.dipTopx(this, 10);
            imageView.setPadding(x, x, x, x);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsCallBackDataBean jsCallBackDataBean = new JsCallBackDataBean();
                    jsCallBackDataBean.returnTag = returnTag;
                    String result = new Gson().toJson(jsCallBackDataBean);
                    String jsurl = "javascript: c3_navtive_user.callback('" + callback + "','" + result + "');";
                    mWebView.execJsUrl(jsurl);
                }
            });
            // Glide loads the remote image into the view, using the application context rather
            // than the activity.
            Glide.with(getApplicationContext()).load(imageurl).into(imageView);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The web view's broadcast receiver is always unregistered. The dictionary's share
        // receiver is released only when the dictionary was created and holds one.
        mWebView.unRegisterBroadcast();
        if (typevauleGotoDictionary != null) {
            if (typevauleGotoDictionary.mWXShareSuccessBroadcast != null) {
                typevauleGotoDictionary.mWXShareSuccessBroadcast.unregisterBroadcast();
            }
        }
    }
}
