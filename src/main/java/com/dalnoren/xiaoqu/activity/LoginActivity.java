/*
 * Logs the user in, either with phone and password or through WeChat, and on success moves to
 * MainActivity. Both paths send a parameter map through MyBasePresenter. When the reply code is
 * 200, each stores the reply's userinfo map in Global.USERINFOMAP, starts MainActivity, finishes
 * this screen and clears the static LOGIN_CONTEXT. The WeChat path first gets access_token, openid
 * and unionid from WeiXinLoginUtils, then passes them to threeOtherLogin, which shows its own
 * progress dialog and also hands the three values to Global.updateLoginUserInfo. The password
 * field can be toggled between masked and plain text.
 */
package com.dalnoren.xiaoqu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.data.BaseDataBean;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.retrofit.utils.BaseListener;
import com.dalnoren.xiaoqu.retrofit.utils.MyBasePresenter;
import com.dalnoren.xiaoqu.utils.WeiXinLoginUtils;
import com.dalnoren.xiaoqu.view.MyProgressDialog;
import com.dalnoren.xiaoqu.view.TopBarView;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * topbar
     */
    private TopBarView mTopBar;

    /**
     * main
     */
    private EditText mEditPhone, mEditPwd;
    private ImageView mImageHidePwd;
    private TextView mTxtLogin, mTxtToRegister, mTxtForgetPwd, mTxtWechatLogin;

    /**
     * Copied from the fields when login is tapped, so they hold the last submitted input, not the
     * live text.
     */
    private String mPhone, mPassword;
    /**
     * False at start, matching the masked field; it is flipped after each toggle tap.
     */
    private boolean isPwdVisible;

    /**
     * Only set by threeOtherLogin, and each of its three callbacks dismisses it.
     */
    private MyProgressDialog progressDialog;

    /**
     * Created on the first WeChat tap and reused after that.
     */
    private WeiXinLoginUtils weiXinLoginUtils;

    /**
     * Static reference so other code can reach this screen while a login is in progress; cleared
     * after a successful login, or when the screen it names is destroyed.
     */
    public static Context LOGIN_CONTEXT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout is built, so the reference exists for the whole life of the
        // screen.
        LOGIN_CONTEXT = this;
        setContentView(R.layout.activity_login);
        initView();
    }

    private void initView() {
        mTopBar = (TopBarView) findViewById(R.id.topbar_login);
        mTopBar.setTitle("登录");
        mTopBar.hideLeftView();

        mTxtLogin = (TextView) findViewById(R.id.tv_login_login);
        mTxtToRegister = (TextView) findViewById(R.id.tv_login_fast_register);
        mTxtForgetPwd = (TextView) findViewById(R.id.tv_login_forget_pwd);
        mEditPhone = (EditText) findViewById(R.id.edit_login_phone);
        mEditPwd = (EditText) findViewById(R.id.edit_login_pwd);
        mImageHidePwd = (ImageView) findViewById(R.id.image_login_pwd_hide);
        mTxtWechatLogin = (TextView) findViewById(R.id.tv_login_wechat);

        mTxtLogin.setOnClickListener(this);
        mTxtToRegister.setOnClickListener(this);
        mTxtForgetPwd.setOnClickListener(this);
        mImageHidePwd.setOnClickListener(this);
        mTxtWechatLogin.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login_login:
                mPhone = mEditPhone.getText().toString();
                // The phone is checked before the password is read, so an empty phone gives only
                // the phone toast. Neither value is trimmed, so input made only of spaces passes.
                if (TextUtils.isEmpty(mPhone)) {
                    Global.showToast(getResources().getString(R.string.please_input_phone), this);
                    return;
                }
                mPassword = mEditPwd.getText().toString();
                if (TextUtils.isEmpty(mPassword)) {
                    Global.showToast(getResources().getString(R.string.please_input_pwd), this);
                    return;
                }
                HashMap<String, String> params = new HashMap<>();
                params.put("phone", mPhone);
                params.put("password", mPassword);
                // This path passes true to progressShow and has no dialog of its own;
                // threeOtherLogin passes false and manages a MyProgressDialog itself.
                MyBasePresenter.getInstance(this).progressShow(true, "登录中...").addRequestParams(params).login(new BaseListener() {
                    @Override
                    public void onSuccess(BaseDataBean baseBean) {
                        // Only code 200 logs in. Any other code, a failure or an error leaves the
                        // user on this screen with the typed input kept.
                        if (baseBean.code == 200) {
                            // The userinfo entry is cast unchecked to a string map, and
                            // JiFenActivity later reads its totals from it.
                            Global.USERINFOMAP = (Map<String, String>) ((Map<String, Object>) baseBean.response).get("userinfo");
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            finish();
                            LOGIN_CONTEXT = null;
                        }
                    }

                    @Override
                    public void onFailure(BaseDataBean baseBean) {
                    }

                    @Override
                    public void onError(String errorMsg) {
                    }
                });
                break;
            case R.id.tv_login_fast_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.tv_login_forget_pwd:
                startActivity(new Intent(this, ForgetPasswordActivity.class));
                break;
            case R.id.image_login_pwd_hide:
                // The first tap, with the flag false, switches to HideReturnsTransformationMethod
                // so the password shows in plain text, and selects the icon; the next tap masks it
                // again. The flag is flipped only after the field has changed.
                if (isPwdVisible) {
                    mEditPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mImageHidePwd.setSelected(false);
                } else {
                    mEditPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mImageHidePwd.setSelected(true);
                }
                mEditPwd.postInvalidate();
                isPwdVisible = !isPwdVisible;
                break;
            case R.id.tv_login_wechat:
                wxLogin();
                break;
        }
    }

    /**
     * 微信登录
     */
    public void wxLogin() {
        // Created lazily, so only one helper is built per screen and later taps reuse it.
        if (weiXinLoginUtils == null) {
            weiXinLoginUtils = new WeiXinLoginUtils(this);
        }

        // Listeners are attached to the object login() returns, after the call. On completion the
        // three tokens go to threeOtherLogin; on failure the only action is a log line.
        weiXinLoginUtils.login()
                .setWXLoginCompleteListener(new WeiXinLoginUtils.WXLoginCompleteListener() {
                    @Override
                    public void logincomplete(String access_token, String openid, String unionid) {
                        Log.e("登录成功", "");
                        threeOtherLogin(access_token, openid, unionid);
                    }
                })
                .setWXLoginFailureListener(new WeiXinLoginUtils.WXLoginFailureListener() {

                    @Override
                    public void loginfailure() {
                        Log.e("登录失败", "");
                    }
                });
    }

    public void threeOtherLogin(final String access_token, final String openid, final String unionid) {
        // An empty or null access token stops here, before any dialog is shown; openid and unionid
        // are not checked.
        if (TextUtils.isEmpty(access_token)) return;
        // Shown before the request and dismissed in each of the three callbacks, whatever the
        // outcome.
        progressDialog = MyProgressDialog.show(this, "登录中...", false, false);
        HashMap<String, String> map = new HashMap<>();
        map.put("platform", "wechat");
        map.put("access_token", access_token);
        map.put("openid", openid);
        map.put("unionid", unionid);
        MyBasePresenter.getInstance(this)
                .progressShow(false, "登录中...")
                .addRequestParams(map).otherLogin(new BaseListener() {
            @Override
            public void onSuccess(BaseDataBean baseBean) {
                progressDialog.dismiss();
                if (baseBean.code == 200) {
                    Map<String, Object> resMap = (Map<String, Object>) baseBean.response;
                    Global.USERINFOMAP = (Map<String, String>) resMap.get("userinfo");
                    // Unlike the phone login, this path also passes the three WeChat values to
                    // Global.updateLoginUserInfo, along with the context.
                    Global.updateLoginUserInfo(LoginActivity.this, access_token, openid, unionid);
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    LOGIN_CONTEXT = null;
                }
            }

            @Override
            public void onFailure(BaseDataBean baseBean) {
                progressDialog.dismiss();
            }

            @Override
            public void onError(String errorMsg) {
                progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Compared with this instance so that destroying an older login screen does not clear a
        // reference set by a newer one.
        if (LOGIN_CONTEXT == this) {LOGIN_CONTEXT = null;}
        // only created once the WeChat login has been started
        if (weiXinLoginUtils != null) {
            weiXinLoginUtils.unregisterReceiver();
        }
    }
}
