package com.dalnoren.xiaoqu.view;

import android.view.View;

/**
 * 让toolbar变得统一
 */
public class OptionOfToolBar {
    /**
     * 标题
     */
    public String title;
    /**
     * 标题的样式or字体大小
     */
    public int titleStyle;
    /**
     * 子标题
     */
    public String subtitle;
    /**
     * logo的图标的id
     */
    public int logoIds;

    /**
     * 左侧的图标
     */
    public int leftIconIds;

    /**
     * 在显示右侧的界面
     */
    public View rightView;

}
