/*
 * Builds a numeric PIN pad in code: a row of pwdLength boxes above a four-by-three key grid. Every
 * key click goes through onKeyClick(), which edits the shared mPwd buffer and calls showPwd() to
 * redraw the boxes. The listener is told once the buffer reaches pwdLength digits, or when the
 * cancel key is tapped, and it can be set any time before those taps.
 */
package com.dalnoren.xiaoqu.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnoren.xiaoqu.data.Global;

/**
 * 数字密码键盘
 * A row of pwdLength boxes over a 1-9 / 取消 0 删除 keypad. The boxes show the digits in clear when
 * isShowPwd, masked otherwise. Once pwdLength digits are in, the listener gets inputFinished(pwd);
 * the cancel key calls onCancel(). The keys sit on a grey background whose 1px gaps are the lines.
 */
public class DialPadView extends LinearLayout {

    private static final String KEY_CANCEL = "取消";
    private static final String KEY_DELETE = "删除";
    private static final String[] KEYS = new String[]{
            "1", "2", "3",
            "4", "5", "6",
            "7", "8", "9",
            KEY_CANCEL, "0", KEY_DELETE
    };

    private Context mContext;
    private int mPwdLength;
    private boolean isShowPwd;
    /**
     * Holds the typed digits and never grows past mPwdLength; the boxes are redrawn from it after
     * each change.
     */
    private StringBuilder mPwd = new StringBuilder();
    private TextView[] mTxtBoxes;
    private OnInputFinishedListener onInputFinishedListener;

    public interface OnInputFinishedListener {
        void inputFinished(String pwd);

        void onCancel();
    }

    public DialPadView(Context context, int pwdLength, boolean isShowPwd) {
        super(context);
        mContext = context;
        mPwdLength = pwdLength;
        this.isShowPwd = isShowPwd;
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        // This grey shows through the one-pixel margins between rows and keys, which draws the
        // grid lines.
        setBackgroundColor(0xffdddddd);
        int padding = Global.dipTopx(mContext, 15);

        // 密码框
        LinearLayout linearBoxes = new LinearLayout(mContext);
        linearBoxes.setOrientation(HORIZONTAL);
        linearBoxes.setGravity(Gravity.CENTER);
        linearBoxes.setBackgroundColor(0xffffffff);
        linearBoxes.setPadding(0, padding, 0, padding);
        // One box per digit, indexed the same way as mPwd.
        mTxtBoxes = new TextView[mPwdLength];
        int boxSize = Global.dipTopx(mContext, 45);
        int boxMargin = Global.dipTopx(mContext, 5);
        for (int i = 0; i < mPwdLength; i++) {
            TextView box = new TextView(mContext);
            box.setGravity(Gravity.CENTER);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            box.setTextColor(0xff333333);
            GradientDrawable border = new GradientDrawable();
            border.setColor(0xffffffff);
            border.setStroke(Global.dipTopx(mContext, 1), 0xffcccccc);
            box.setBackground(border);
            LinearLayout.LayoutParams lpBox = new LinearLayout.LayoutParams(boxSize, boxSize);
            lpBox.setMargins(boxMargin, 0, boxMargin, 0);
            linearBoxes.addView(box, lpBox);
            mTxtBoxes[i] = box;
        }
        addView(linearBoxes, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 键盘 4行3列
        int keyHeight = Global.dipTopx(mContext, 50);
        // Raw pixels, not dp, so the lines stay one pixel thick on every screen.
        int line = 1;
        LinearLayout linearRow = null;
        for (int i = 0; i < KEYS.length; i++) {
            // Every third key starts a new row, so linearRow is set at i = 0 before its first use.
            // Each row's top margin also separates the first row from the boxes.
            if (i % 3 == 0) {
                linearRow = new LinearLayout(mContext);
                linearRow.setOrientation(HORIZONTAL);
                LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, keyHeight);
                lpRow.topMargin = line;
                addView(linearRow, lpRow);
            }
            final String key = KEYS[i];
            TextView txtKey = new TextView(mContext);
            txtKey.setText(key);
            txtKey.setGravity(Gravity.CENTER);
            txtKey.setTextColor(0xff333333);
            // Only the digit keys are one character long, so length picks the digit style (22sp on
            // white) over the style of the two-character cancel and delete keys (16sp on light
            // grey).
            txtKey.setTextSize(TypedValue.COMPLEX_UNIT_SP, key.length() == 1 ? 22 : 16);
            txtKey.setBackgroundColor(key.length() == 1 ? 0xffffffff : 0xffeeeeee);
            txtKey.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKeyClick(key);
                }
            });
            LinearLayout.LayoutParams lpKey = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            // The first key of a row gets no left margin, so lines appear only between keys.
            if (i % 3 != 0) {
                lpKey.leftMargin = line;
            }
            linearRow.addView(txtKey, lpKey);
        }
    }

    private void onKeyClick(String key) {
        // Cancel leaves the typed digits in place.
        if (KEY_CANCEL.equals(key)) {
            if (null != onInputFinishedListener) {
                onInputFinishedListener.onCancel();
            }
        } else if (KEY_DELETE.equals(key)) {
            if (mPwd.length() > 0) {
                mPwd.deleteCharAt(mPwd.length() - 1);
                showPwd();
            }
        } else if (mPwd.length() < mPwdLength) {
            mPwd.append(key);
            showPwd();
            if (mPwd.length() == mPwdLength && null != onInputFinishedListener) {
                onInputFinishedListener.inputFinished(mPwd.toString());
            }
        }
    }

    /**
     * 刷新密码框
     */
    private void showPwd() {
        for (int i = 0; i < mPwdLength; i++) {
            if (i < mPwd.length()) {
                // With pwdLength 4 and "12" typed, the boxes read 1, 2 and two blanks in clear
                // mode, or two dots and two blanks when masked.
                mTxtBoxes[i].setText(isShowPwd ? String.valueOf(mPwd.charAt(i)) : "●");
            } else {
                mTxtBoxes[i].setText("");
            }
        }
    }

    public void setOnInputFinishedListener(OnInputFinishedListener onInputFinishedListener) {
        this.onInputFinishedListener = onInputFinishedListener;
    }
}
