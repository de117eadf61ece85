/*
 * Shows one web page, the mywallet address from Global.H5Map, in a web view built in code. The
 * page is loaded the first time the fragment is visible once that address is known.
 */
package com.dalnoren.xiaoqu.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.view.MyWebView;

/**
 * 钱包页：显示 H5Map 中 mywallet 的网页
 */
public class WalletFragment extends Fragment {
    private MyWebView mWebView;

    public static WalletFragment newInstance() {
        return new WalletFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout linearRoot = new LinearLayout(getActivity());
        mWebView = new MyWebView(getActivity());
        linearRoot.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.setRootView(linearRoot);
        return linearRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume covers the first showing and coming back from another activity; onHiddenChanged
        // covers show/hide switches between fragments, which do not resume this one.
        loadWallet();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) loadWallet();
    }

    /**
     * H5Map is filled asynchronously by MainActivity, so the page is loaded on the first showing
     * after it has arrived.
     */
    private void loadWallet() {
        // An empty current url means nothing has been loaded yet, so later calls neither reload
        // the page nor lose its navigation.
        if (mWebView != null && TextUtils.isEmpty(mWebView.getCurrentUrl())
                && Global.H5Map != null && !TextUtils.isEmpty(Global.H5Map.get("mywallet"))) {
            mWebView.loadUrl(Global.H5Map.get("mywallet"));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the web view's broadcast registration; onCreateView builds a new web view if
        // the fragment's view is created again.
        mWebView.unRegisterBroadcast();
    }
}
