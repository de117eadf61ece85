/*
 * Password-reset screen: the user enters a phone number, requests a verification code, and can
 * toggle whether the new password is shown. Requesting a code reads the phone field and rejects an
 * empty one with a toast. Otherwise it sends the phone with event resetpwd through MyBasePresenter
 * and starts the TimingView countdown only on success. modifyPassWord sends phone, password and
 * captcha and closes the screen when the request succeeds. The countdown is stopped in onDestroy.
 */
package com.dalnoren.xiaoqu.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.data.BaseDataBean;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.retrofit.utils.BaseListener;
import com.dalnoren.xiaoqu.retrofit.utils.MyBasePresenter;
import com.dalnoren.xiaoqu.view.TimingView;
import com.dalnoren.xiaoqu.view.TopBarView;

import java.util.HashMap;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mImageHidePwd;
    /**
     * Tracks whether the password field now shows plain text; it starts false and flips on every
     * tap of the eye icon.
     */
    private boolean isPwdVisible;
    private EditText mEditPhone;
    private EditText mEditCode;
    private EditText mEditPwd;
    /**
     * mPassword, mCode and mPhone hold the values the two requests send; mPhone is filled when the
     * code button is tapped.
     */
    private String mPassword;
    private String mCode;
    private TopBarView mTopBar;
    private TimingView mTimingGetCode;
    private TextView mTxtConfirm;
    private String mPhone;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        initView();
    }

    private void initView() {
        mTopBar = (TopBarView) findViewById(R.id.topbar_forget_pwd);
        mTopBar.setTitle("找回密码");
        // The top bar shows no left view, so leaving this screen relies on the system back action.
        mTopBar.hideLeftView();

        mImageHidePwd = (ImageView) findViewById(R.id.image_forget_password_pwd_hint);
        mEditPhone = (EditText) findViewById(R.id.edit_forget_password_phone);
        mEditCode = (EditText) findViewById(R.id.edit_forget_password_code);
        mEditPwd = (EditText) findViewById(R.id.edit_forget_password_pwd);
        mTimingGetCode = (TimingView) findViewById(R.id.timing_forget_password_code);
        mTxtConfirm = (TextView) findViewById(R.id.tv_forget_password_confirm);

        mTimingGetCode.setOnClickListener(this);
        mTxtConfirm.setOnClickListener(this);
        mImageHidePwd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.timing_forget_password_code:
                // The phone is captured at tap time into mPhone, which getVeriCode and
                // modifyPassWord then send.
                mPhone = mEditPhone.getText().toString();
                if (TextUtils.isEmpty(mPhone)) {
                    Global.showToast(getResources().getString(R.string.please_input_phone), this);
                    return;
                }
                getVeriCode();
                break;
            case R.id.tv_forget_password_confirm:
                mPhone = mEditPhone.getText().toString();
                if (TextUtils.isEmpty(mPhone)) {
                    Global.showToast(getResources().getString(R.string.please_input_phone), this);
                    return;
                }
                mCode = mEditCode.getText().toString();
                if (TextUtils.isEmpty(mCode)) {
                    Global.showToast(getResources().getString(R.string.please_input_code), this);
                    return;
                }
                mPassword = mEditPwd.getText().toString();
                if (TextUtils.isEmpty(mPassword)) {
                    Global.showToast(getResources().getString(R.string.please_input_pwd), this);
                    return;
                }
                modifyPassWord();
                break;
            case R.id.image_forget_password_pwd_hint:
                // Swapping the transformation method switches the field between masked and plain
                // text, and setSelected mirrors that state on the icon. The flag is flipped
                // afterwards so it matches what is now shown.
                if (isPwdVisible) {
                    //当前可见，隐藏密码
                    mEditPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mImageHidePwd.setSelected(false);
                } else {
                    //否则显示密码
                    mEditPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mImageHidePwd.setSelected(true);
                }
                // Requests a redraw so the field repaints with the new transformation.
                mEditPwd.postInvalidate();
                isPwdVisible = !isPwdVisible;
                break;
            default:
                break;
        }
    }

    /**
     * 获取验证码
     */
    public void getVeriCode() {
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", mPhone);
        map.put("event", "resetpwd");
        MyBasePresenter.getInstance(this)
                .progressShow(true, "正在获取...")
                .addRequestParams(map)
                .getVeriCode(new BaseListener() {
                    @Override
                    public void onSuccess(BaseDataBean data) {
                        // The countdown starts only on success; onError and onFailure leave the
                        // screen unchanged.
                        mTimingGetCode.startTiming();
                    }

                    @Override
                    public void onError(String message) {

                    }

                    @Override
                    public void onFailure(BaseDataBean data) {

                    }
                });
    }


    /**
     * Sends mPhone, mPassword and mCode as they stand when called, so they must be set first; the
     * screen closes only on success.
     */
    public void modifyPassWord() {
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", mPhone);
        map.put("password", mPassword);
        map.put("captcha", mCode);
        MyBasePresenter.getInstance(this)
                .progressShow(true, "正在加载...")
                .addRequestParams(map)
                .modifyPassWord(new BaseListener() {

                    @Override
                    public void onSuccess(BaseDataBean data) {
                        finish();
                    }

                    @Override
                    public void onError(String message) {

                    }

                    @Override
                    public void onFailure(BaseDataBean data) {

                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so it does not keep running after the screen is gone.
        mTimingGetCode.stopTiming();
    }
}
