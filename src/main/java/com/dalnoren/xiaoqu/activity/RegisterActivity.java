/*
 * Registration screen that reads a phone number, a verification code and a password from three
 * edit fields. The get-code control sends the current phone number to MyBasePresenter to request a
 * code, and its timing starts only when that request succeeds. The register control checks that
 * all three fields are non-empty and then registers, and the eye icon switches the password field between masked and
 * plain text. The phone, code and password are copied into fields on each click, and getVeriCode
 * reads the phone from there, so a click handler must set it first.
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
import java.util.Map;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private TopBarView mTopBar;
    private EditText mEditPhone;
    private EditText mEditCode;
    private EditText mEditPwd;
    private ImageView mImageHidePwd;
    private TextView mTxtRegister;
    /**
     * The get-code control. Its timing is started only from getVeriCode's success callback and is
     * stopped in onDestroy.
     */
    private TimingView mTimingGetCode;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        initView();
    }

    private void initView() {
        mTopBar = findViewById(R.id.topbar_register);
        mTopBar.setTitle("注册");

        mImageHidePwd = findViewById(R.id.image_register_pwd_hint);
        mEditPhone = findViewById(R.id.edit_register_phone);
        mEditCode = findViewById(R.id.edit_register_code);
        mEditPwd = findViewById(R.id.edit_register_pwd);
        mTxtRegister = findViewById(R.id.tv_register_register);
        mTimingGetCode = findViewById(R.id.timing_register_code);

        // All three controls go to the single onClick below, which tells them apart by view id.
        mTxtRegister.setOnClickListener(this);
        mTimingGetCode.setOnClickListener(this);
        mImageHidePwd.setOnClickListener(this);
    }

    /**
     * Starts false, matching the field's initial masked display. It is flipped only after the new
     * transformation has been applied, so it always records the state now on screen.
     */
    private boolean isPwdVisible;
    /**
     * Copied from the edit fields at click time. getVeriCode sends mPhone as it is, so the
     * get-code branch re-reads it just before calling.
     */
    private String mPhone;
    private String mCode;
    private String mPassword;
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_register_register:
                // The fields are checked in the order phone, password, code. The first empty one
                // shows its own toast and returns, so one tap gives at most one toast.
                // TextUtils.isEmpty only rejects null or zero-length text, so a value of spaces
                // passes.
                mPhone = mEditPhone.getText().toString();
                if (TextUtils.isEmpty(mPhone)){
                    Global.showToast(getResources().getString(R.string.please_input_phone),this);
                    return;
                }
                mPassword = mEditPwd.getText().toString();
                if (TextUtils.isEmpty(mPassword)){
                    Global.showToast(getResources().getString(R.string.please_input_pwd),this);
                    return;
                }
                mCode = mEditCode.getText().toString();
                if (TextUtils.isEmpty(mCode)){
                    Global.showToast(getResources().getString(R.string.please_input_code),this);
                    return;
                }
                register();
                break;
            case R.id.timing_register_code:
                // Re-read here rather than reusing an earlier value, so the request always carries
                // the text now in the field.
                mPhone = mEditPhone.getText().toString();
                if (TextUtils.isEmpty(mPhone)){
                    Global.showToast(getResources().getString(R.string.please_input_phone),this);
                    return;
                }
                getVeriCode();
                break;
            case R.id.image_register_pwd_hint:
                // A visible password is masked again with PasswordTransformationMethod. A masked
                // one is shown through HideReturnsTransformationMethod, which displays the
                // characters as typed. The icon's selected state mirrors this.
                if (isPwdVisible){
                    mEditPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mImageHidePwd.setSelected(false);
                }else {
                    mEditPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mImageHidePwd.setSelected(true);
                }
                mEditPwd.postInvalidate();
                // The flag is toggled after the branch, so the branch reads the state from before
                // the tap.
                isPwdVisible = !isPwdVisible;
                break;
        }
    }


    /**
     * Builds a two-entry map: the phone, plus a fixed event value that marks the code as being for
     * registration. The map is attached to the presenter's request, which shows a progress message
     * while it runs.
     */
    public void getVeriCode() {
        Map<String,String> params = new HashMap<>();
        params.put("phone",mPhone);
        params.put("event","register");
        MyBasePresenter.getInstance(this)
                .progressShow(true,"正在获取...")
                .addRequestParams(params)
                .getVeriCode(new BaseListener(){

                    @Override
                    public void onSuccess(BaseDataBean data) {
                            // The timing only begins after the server accepts the request. A
                            // failed or erroring request leaves the control as it was.
                            mTimingGetCode.startTiming();
                    }

                    @Override
                    public void onError(String error) {

                    }

                    @Override
                    public void onFailure(BaseDataBean data) {

                    }
                });
    }

    /**
     * Sends phone, password and captcha; the screen closes only on success.
     */
    public void register() {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", mPhone);
        params.put("password", mPassword);
        params.put("captcha", mCode);
        MyBasePresenter.getInstance(this)
                .progressShow(true, "正在注册...")
                .addRequestParams(params)
                .register(new BaseListener() {

                    @Override
                    public void onSuccess(BaseDataBean data) {
                        finish();
                    }

                    @Override
                    public void onError(String error) {

                    }

                    @Override
                    public void onFailure(BaseDataBean data) {

                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called after super.onDestroy so the timing does not keep running once the screen is
        // gone.
        mTimingGetCode.stopTiming();
    }
}
