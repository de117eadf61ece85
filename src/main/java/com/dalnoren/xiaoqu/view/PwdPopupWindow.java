/*
 * Shows a full-width popup whose only content is a DialPadView built with 4 and the show-password
 * flag. When the pad reports finished input, the popup dismisses and then passes the entered
 * string to the optional OnFinishedListener; a cancel only dismisses. Every dismissal restores the
 * activity background alpha to 1 through Global.setBackgroundAlpha, so callers that dim the
 * background before showing it need not undo that themselves.
 */
package com.dalnoren.xiaoqu.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.data.Global;

public class PwdPopupWindow extends PopupWindow implements View.OnClickListener {

    Context mContext;
    private DialPadView mView;
    private OnFinishedListener onFinishedListener;
    private boolean isShowPwd;

    public PwdPopupWindow(Context context, boolean isShowPwd) {
        super(context);
        mContext = context;
        this.isShowPwd = isShowPwd;

        initView();
    }

    private void initView() {
        mView = new DialPadView(mContext, 4, isShowPwd);
        setContentView(mView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.PopupWindowAnim);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        setBackgroundDrawable(dw);

        mView.setOnInputFinishedListener(new DialPadView.OnInputFinishedListener() {
            @Override
            public void inputFinished(String pwd) {
                dismiss();
                // With no listener set, the password is dropped after the popup closes.
                if (null != onFinishedListener)
                    onFinishedListener.onFinished(pwd);
            }

            @Override
            public void onCancel() {
                dismiss();

            }
        });

        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                Global.setBackgroundAlpha(mContext, 1f);
            }
        });
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }


    public void setOnFinishedListener(OnFinishedListener onFinishedListener) {
        this.onFinishedListener = onFinishedListener;
    }

    public interface OnFinishedListener {
        void onFinished(String pwd);
    }
}
