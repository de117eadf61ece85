package com.dalnoren.xiaoqu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnoren.xiaoqu.data.Global;

/**
 * 底部导航的一个tab：图标 + 标题
 * The icon is a state-list drawable; the selected state picks its active image, and the title
 * turns red.
 */
public class BottomNavImageTitleView extends LinearLayout {

    private static final int TITLE_COLOR_NORMAL = 0xff999999;
    private static final int TITLE_COLOR_SELECTED = 0xffe83f3f;

    private Context mContext;
    private ImageView mImageIcon;
    private TextView mTxtTitle;

    public BottomNavImageTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        mImageIcon = new ImageView(mContext);
        int iconSize = Global.dipTopx(mContext, 24);
        addView(mImageIcon, new LinearLayout.LayoutParams(iconSize, iconSize));

        mTxtTitle = new TextView(mContext);
        mTxtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mTxtTitle.setTextColor(TITLE_COLOR_NORMAL);
        mTxtTitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTitle.topMargin = Global.dipTopx(mContext, 2);
        addView(mTxtTitle, lpTitle);
    }

    /**
     * @param res   图标 (selector drawable)
     * @param title 标题
     */
    public void setIcon(int res, String title) {
        mImageIcon.setImageResource(res);
        mTxtTitle.setText(title);
    }

    /**
     * 切换选中状态
     *
     * @param index    this tab's own position
     * @param selected whether it is the current tab
     */
    public void setSelected(int index, boolean selected) {
        mImageIcon.setSelected(selected);
        mTxtTitle.setSelected(selected);
        mTxtTitle.setTextColor(selected ? TITLE_COLOR_SELECTED : TITLE_COLOR_NORMAL);
    }
}
