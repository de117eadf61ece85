package com.dalnoren.xiaoqu.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.data.Global;

/**
 * 顶部标题栏：居中标题 + 左侧返回
 * The left slot holds a black back arrow that finishes the host Activity until a screen hides it
 * or replaces it with setLeftView.
 */
public class TopBarView extends RelativeLayout {

    private Context mContext;
    private TextView mTxtTitle;
    private FrameLayout mFrameLeft;

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    private void initView() {
        // 左侧区域
        mFrameLeft = new FrameLayout(mContext);
        RelativeLayout.LayoutParams lpLeft = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lpLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpLeft.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(mFrameLeft, lpLeft);

        // 默认的返回按钮
        ImageView imageBack = new ImageView(mContext);
        imageBack.setImageResource(R.mipmap.pic_arrow_black_left);
        int paddingSize = Global.dipTopx(mContext, 10);
        imageBack.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
        imageBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext instanceof Activity) {
                    ((Activity) mContext).finish();
                }
            }
        });
        setLeftView(imageBack);

        // 居中标题
        mTxtTitle = new TextView(mContext);
        mTxtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTxtTitle.setTextColor(0xff333333);
        mTxtTitle.setSingleLine(true);
        RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTitle.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mTxtTitle, lpTitle);
    }

    public void setTitle(String title) {
        mTxtTitle.setText(title);
    }

    /**
     * Hides the left slot; the screen can then only be left with the system back key.
     */
    public void hideLeftView() {
        mFrameLeft.setVisibility(GONE);
    }

    /**
     * Replaces whatever the left slot holds with the given view and shows the slot. The caller sets
     * the view's own click listener.
     */
    public void setLeftView(View view) {
        mFrameLeft.removeAllViews();
        mFrameLeft.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        mFrameLeft.setVisibility(VISIBLE);
    }

    /**
     * @param colorRes 颜色资源id
     */
    public void setBackgroundRes(int colorRes) {
        setBackgroundColor(ContextCompat.getColor(mContext, colorRes));
    }

    /**
     * @param colorRes 颜色资源id, not an ARGB value
     */
    public void setTitleColor(int colorRes) {
        mTxtTitle.setTextColor(ContextCompat.getColor(mContext, colorRes));
    }
}
