/*
 * A padded single-line input field whose hint and typed text are reached through two methods.
 */
package com.dalnoren.xiaoqu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalnoren.xiaoqu.data.Global;

/**
 * 单行输入框，用于 js 的 prompt 弹窗
 */
public class EditTextItemView extends LinearLayout {

    private EditText mEditText;

    public EditTextItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = Global.dipTopx(context, 20);
        // Padding is 20dp at the sides, half that on top, and none below.
        setPadding(padding, padding / 2, padding, 0);

        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        addView(mEditText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * 默认值，显示为提示文字
     */
    public void setHintText(String text) {
        // The default is only a hint, so getText() returns an empty string, not this value, when
        // nothing is typed.
        mEditText.setHint(text);
    }

    /**
     * @return 输入的文字
     */
    public String getText() {
        return mEditText.getText().toString();
    }
}
