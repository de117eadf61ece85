/*
 * A WebView subclass that adds nothing of its own: both constructors pass straight to WebView's,
 * so layouts can inflate it with or without a default style attribute.
 */
package com.dalnoren.xiaoqu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * MyWebView 里使用的 WebView，只有 WebView 自身的功能
 */
public class CustomWebView extends WebView {

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
