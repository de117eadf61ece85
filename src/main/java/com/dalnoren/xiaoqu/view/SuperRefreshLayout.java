package com.dalnoren.xiaoqu.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * 包住网页的下拉刷新
 * A pull calls SuperRefreshLayoutListener.onRefreshing(); onLoadComplete() hides the spinner. The
 * pull only starts while the web view inside is scrolled to its top.
 */
public class SuperRefreshLayout extends SwipeRefreshLayout {

    private SuperRefreshLayoutListener superRefreshLayoutListener;

    public interface SuperRefreshLayoutListener {
        void onRefreshing();

        void onLoadMore();
    }

    public SuperRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (null != superRefreshLayoutListener) {
                    superRefreshLayoutListener.onRefreshing();
                }
            }
        });
    }

    public void setSuperRefreshLayoutListener(SuperRefreshLayoutListener superRefreshLayoutListener) {
        this.superRefreshLayoutListener = superRefreshLayoutListener;
    }

    /**
     * 加载完成，结束刷新
     */
    public void onLoadComplete() {
        setRefreshing(false);
    }

    /**
     * The web view may sit inside another layout, so it is looked up among all descendants.
     */
    @Override
    public boolean canChildScrollUp() {
        WebView webView = findWebView(this);
        if (null != webView) {
            return webView.getScrollY() > 0;
        }
        return super.canChildScrollUp();
    }

    private WebView findWebView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebView) {
                return (WebView) child;
            }
            if (child instanceof ViewGroup) {
                WebView webView = findWebView((ViewGroup) child);
                if (null != webView) {
                    return webView;
                }
            }
        }
        return null;
    }
}
