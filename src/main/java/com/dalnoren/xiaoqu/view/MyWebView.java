/*
 * Wraps a CustomWebView inside a SuperRefreshLayout and connects the page to native code. loadUrl
 * sets up the web settings, clients and JavaScript bridge, then loads the URL, adding a token
 * unless the URL already contains "token". Page commands arrive by two routes: the bridge method
 * AppAction, and intercepted links that start with the app's command prefix. Both become a String
 * Message on mHandler, which creates a TypevauleGotoDictionary on first use, rebinds it to this
 * view, the web view and the root layout, and passes it the string. Other links open in a new
 * WebActivity, and unRegisterBroadcast releases the receivers once the host is finished with the
 * view.
 */
package com.dalnoren.xiaoqu.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.activity.WebActivity;
import com.dalnoren.xiaoqu.bean.DalnorenJsBean;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.data.TypevauleGotoDictionary;
import com.dalnoren.xiaoqu.utils.DalnorenBroadcastUtils;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;

/**
 * 封装一个功能全部的MyWebView 可以直接复用 不要在进行修改
 */
public class MyWebView extends RelativeLayout implements View.OnClickListener {

    /**
     * Cast to Activity for runOnUiThread and startActivityForResult, so this view must be built
     * with an Activity context.
     */
    private Context mContext;
    private View mView;
    private CustomWebView webView;
    private SuperRefreshLayout mSuperRefreshLayout;
    /**
     * Starts empty, is set by loadUrl, and is overwritten with every link handed off to
     * WebActivity, so getCurrentUrl returns the last link opened rather than necessarily the page
     * on screen.
     */
    private String mUrl = "";
    private boolean hideTopbar = false;

    private DalnorenBroadcastUtils mCurrBoardCast;
    private InputMethodManager imm = null; // 输入法管理对象
    private LinearLayout mLinearRoot;
    /**
     * Stays null until the first page command reaches mHandler, which is why setSelectedImageList
     * and unRegisterBroadcast check it before use.
     */
    public TypevauleGotoDictionary typevauleGotoDictionary;

    private SetTitleListener settitlelistener;

    /**
     * 增加菜单
     */
    public interface ConfigTopBarMenu {
        void configmenu(DalnorenJsBean dalnorenJsBean);
    }

    /**
     * Optional; while it is null, menu requests from the page are dropped by configTopMenu.
     */
    private ConfigTopBarMenu configtopbarmenu;

    /**
     * H5页面里面需要调用到本地功能
     */
    public class getHtmlObject {
        @JavascriptInterface
        public void AppAction(String value) {
            Message msg = new Message();
            msg.obj = value;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 接收 js方法传过来的数据 仔进行处理
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String key = (String) msg.obj;
            // The dictionary is created once, and its listener runs every UI change inside
            // runOnUiThread, so callbacks may come from any thread.
            if (typevauleGotoDictionary == null) {
                typevauleGotoDictionary = new TypevauleGotoDictionary(mContext);
                typevauleGotoDictionary
                        .setOnConfigureToolbarRightListener(new TypevauleGotoDictionary.OnConfigureToolbarRightListener() {
                            @Override
                            public void configureToolbarRight(DalnorenJsBean dalnoren) {
                                configTopMenu(dalnoren);
                            }

                            @Override
                            public void startEvas(String url) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });

                            }

                            @Override
                            public void showLoading(String message) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The null check stops a second dialog from stacking when
                                        // showLoading repeats, and closeLoading sets the field
                                        // back to null so the next request can show a new one.
                                        if (null == myProgressDialog) {
                                            myProgressDialog = MyProgressDialog.show(mContext,
                                                    mContext.getResources().getString(R.string.loading), false, true);
                                        }

                                    }
                                });

                            }

                            @Override
                            public void closeLoading() {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != myProgressDialog) {
                                            myProgressDialog.dismiss();
                                            myProgressDialog = null;
                                        }
                                    }
                                });

                            }
                        });
            }

            // These are rebound on every message, so a root passed to setRootView after the first
            // command still reaches the dictionary; setRootView should run before the page sends
            // commands that need it.
            typevauleGotoDictionary.setWebview(webView);
            typevauleGotoDictionary.setMyWebview(MyWebView.this);
            typevauleGotoDictionary.setRootView(mLinearRoot);
            // 分析数据 进行处理
            typevauleGotoDictionary.gotoViewChoose(key);

        }
    };

    private void configTopMenu(DalnorenJsBean coco3gjsbean) {
        if (null != configtopbarmenu) {
            configtopbarmenu.configmenu(coco3gjsbean);
        }
    }

    public void setOnConfigMenuListener(ConfigTopBarMenu configtopbarmenu) {
        this.configtopbarmenu = configtopbarmenu;
    }

    public MyWebView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initView();
    }

    /**
     * Inflates the layout directly into this RelativeLayout, then makes pull-to-refresh reload the
     * page; onPageFinished later ends the refresh through onLoadComplete.
     */
    private void initView() {
        mView = LayoutInflater.from(mContext).inflate(R.layout.view_webview, this);
        webView = (CustomWebView) mView.findViewById(R.id.view_webview);
        mSuperRefreshLayout = (SuperRefreshLayout) findViewById(R.id.superrefresh_webview_view);
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // 目前没有上拉加载 需要的话 设置
        mSuperRefreshLayout.setEnabled(true);
        mSuperRefreshLayout.setSuperRefreshLayoutListener(new SuperRefreshLayout.SuperRefreshLayoutListener() {
            @Override
            public void onRefreshing() {
                webView.reload();
            }

            @Override
            public void onLoadMore() {
            }
        });

        // 监听
        mCurrBoardCast = new DalnorenBroadcastUtils(mContext);
        // A "return_update_flag" broadcast reloads the page, for example after another screen
        // reports a change.
        mCurrBoardCast.receiveBroadcast("return_update_flag").setOnReceivebroadcastListener(new DalnorenBroadcastUtils.OnReceiveBroadcastListener() {
            @Override
            public void receiveReturn(Intent broadcastIntent) {
                // The reload is posted with a 100 ms delay on a new Handler for the receiving
                // thread's looper rather than run at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.reload();
                    }
                }, 100);

            }
        });

    }

    private MyProgressDialog myProgressDialog;

    @Override
    public void onClick(View v) {
    }

    /**
     * 弹出输入法窗口
     */
    public void openOrCloseInput(boolean ifOpen) {
        if (ifOpen) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 因为需要设置 根布局 所以有个此方法
     *
     * @param mRoot
     */
    public void setRootView(LinearLayout mRoot) {
        mLinearRoot = mRoot;
    }

    /**
     * 刚加载的时候的 Url 如果有自身存储功能需要重新装 这里的webview需要设置
     *
     * @param url
     */
    @SuppressWarnings("deprecation")
    public void loadUrl(final String url) {
        // Each call reconfigures the web view from scratch and reinstalls both clients, so loadUrl
        // is the method that wires every callback in this class.
        mUrl = url;
        // 不支持缩放
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                setTitle(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        // This static switch turns on remote debugging for every WebView in the app process, not
        // just this one.
        CustomWebView.setWebContentsDebuggingEnabled(true);

        // 增加js 注入
        webView.addJavascriptInterface(new getHtmlObject(), "CocoObj");
        // Appends a marker to the existing user agent so pages can tell they are running inside
        // the app.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + ";DalnorenAppAndroid");

        // 加载需要显示的网页
        //设置 缓存模式
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // 开启 DOM storage API 功能
        webView.getSettings().setDomStorageEnabled(true);
        //开启 database storage API 功能
        webView.getSettings().setDatabaseEnabled(true);
        // The same directory string is used for both the database path and the app cache path
        // below.
        String cacheDirPath = mContext.getFilesDir().getAbsolutePath() + "webview";
        //设置数据库缓存路径
        webView.getSettings().setDatabasePath(cacheDirPath);
        //设置  Application Caches 缓存目录
        webView.getSettings().setAppCachePath(cacheDirPath);
        //开启 Application Caches 功能
        webView.getSettings().setAppCacheEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("coco3g协议", url);
                // For example, "tel:10086" opens the dialer through ACTION_VIEW.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mContext.startActivity(intent);
                    return true;
                }
                if (!TextUtils.isEmpty(url) && url.startsWith("http://dalnoren-app")) {
                    // 分析数据 进行处理, through the same handler as the page's JS commands
                    Message msg = new Message();
                    msg.obj = url;
                    mHandler.sendMessage(msg);
                    return true;
                }
                // mUrl is updated before the new screen starts, so getCurrentUrl reports the
                // handed-off link.
                mUrl = url;
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", url);
                ((Activity) mContext).startActivityForResult(intent, 1010);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ends the refresh indicator once a reload started by pull-to-refresh or the
                // broadcast has finished.
                mSuperRefreshLayout.onLoadComplete();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // https证书校验失败时不继续加载
                handler.cancel();
            }

        });
        // 长按事件
        webView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView's default long-press
                // behaviour does not run.
                return true;
            }
        });

        //cookie
        if (null != Global.USERINFOMAP && !TextUtils.isEmpty(Global.USERINFOMAP.get("id"))) {
            CookieSyncManager.createInstance(mContext);
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie("cookie");
            cookieManager.setCookie(mUrl,cookie);
            CookieSyncManager.getInstance().sync();
        }

        // The check is a plain substring match, so any URL containing "token" anywhere, such as
        // "...?token=abc", loads unchanged; all others go through Global.addTokenAndTime, which is
        // called once for the log and again for the load.
        if(mUrl.contains("token")){
            Log.e("加载url", mUrl);
            webView.loadUrl(mUrl);
        }else{
            Log.e("加载url", Global.addTokenAndTime(mContext, true, mUrl));
            webView.loadUrl(Global.addTokenAndTime(mContext, true, mUrl));
        }
    }

    public void reLoadUrl(){
        webView.reload();
    }

    /**
     * Loads the given string directly, so a "javascript:" URL runs script in the current page.
     */
    public void execJsUrl(String url){
        webView.loadUrl(url);
    }


    /**
     * 获取当前的 webview对象
     *
     * @return
     */
    public CustomWebView getCurrentWebview() {
        return webView;
    }

    /**
     * 获取当前的url
     *
     * @return
     */
    public String getCurrentUrl() {
        return mUrl;
    }

    /**
     * 是否隐藏顶部的工具条
     *
     * @param flag
     */
    public void setHideTopbar(boolean flag) {
        hideTopbar = flag;
    }

    /**
     * 设置图片选择完成的 uri 保存的为集合
     *
     * @param list
     */
    public void setSelectedImageList(ArrayList<LocalMedia> list) {
        // 打开了图片选择
        // 获取 返回之后的值
        /*
		 * 接收到图片在这里 1、如果进行图片剪切的话 相当于只有一张图片 2、如果不剪切的话 那么就有好多图片了
		 */
        if (null != typevauleGotoDictionary) {
            typevauleGotoDictionary.setSelectedImageList(list);
        }
    }


    /**
     * 设置是否允许刷新
     *
     * @param flag
     */
    public void setRefreshEnable(boolean flag) {
        mSuperRefreshLayout.setEnabled(flag);
    }

    /**
     * 保存的操作
     */
    public void save() {
        // Runs a jQuery snippet that clicks the element with id dosubmit, so it relies on the page
        // providing jQuery and that element.
        webView.loadUrl("javascript:$('#dosubmit').click();");
    }

    /**
     * 设置title监听器
     *
     * @param settitlelistener
     */
    public void setOnTitleListener(SetTitleListener settitlelistener) {
        this.settitlelistener = settitlelistener;
    }


    /**
     * 设置title
     */
    public interface SetTitleListener {
        void setTitle(String title);
    }

    /**
     * Titles ending in ".html" are not passed to the listener, so a bare page file name is never
     * shown as a title.
     */
    private void setTitle(String title) {
        Log.e("标题", title);
        if (null != settitlelistener && !title.endsWith(".html")) {
            settitlelistener.setTitle(title);
        }
    }

    /**
     * 返回回来之后 调用
     */
    public void unRegisterBroadcast() {
        if (mCurrBoardCast != null) {
            mCurrBoardCast.unregisterBroadcast();
        }

        if (null != typevauleGotoDictionary) {
            typevauleGotoDictionary.unregisterBoradcast();
        }

    }
}
