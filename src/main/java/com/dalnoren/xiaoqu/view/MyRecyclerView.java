/*
 * Combines a swipe-to-refresh container, an XRecyclerView and a scroll-to-top image into one
 * layout. Pull-down refresh and bottom load-more both go to a single OnRefreshListener. A shared
 * isRefreshing flag keeps only one request running at a time, and the other gesture is disabled
 * while it runs. The caller must finish each request with onLoadComplete or onLoadCompleted, which
 * clear the flag and turn the gestures back on, but only those the caller has not switched off.
 */
package com.dalnoren.xiaoqu.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.data.Global;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

public class MyRecyclerView extends RelativeLayout {

    private Context mContext;
    private SwipeRefreshLayout swipeRefreshLayout;
    private XRecyclerView xRecyclerView;
    private Handler mHandler = new Handler();
    /**
     * Set when a refresh or load-more is dispatched and cleared only by the two completion
     * methods. While it is set, further gestures are ignored.
     */
    private boolean isRefreshing = false;
    /**
     * Together with mCanLoadMore, records the caller's own enable choice, so that the completion
     * methods do not re-enable a gesture the caller turned off.
     */
    private boolean mCanRefresh = true;
    private boolean mCanLoadMore = true;
    private OnRefreshListener onRefreshListener;
    private View mView;
    private ImageView mImageToTop;
    /**
     * Read once at construction from Global.screenWidth, so that value must already be set. For
     * example, a width of 1080 gives 3240, which is handed to the scroll listener as its limit
     * height.
     */
    private int mScrollHeight = Global.screenWidth * 3;

    public MyRecyclerView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }


    private void initView() {

        mView = LayoutInflater.from(mContext).inflate(R.layout.view_my_recyclerview, this);

        swipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swiperefresh_my);

        xRecyclerView = (XRecyclerView) mView.findViewById(R.id.recyclerview_my);

        mImageToTop = (ImageView) mView.findViewById(R.id.image_my_recyclerview_to_top);

        xRecyclerView.setRefreshProgressStyle(22);
        xRecyclerView.setLoadingMoreProgressStyle(7);
        // XRecyclerView's own pull-to-refresh is off, so pull-down refresh comes only from the
        // surrounding SwipeRefreshLayout.
        xRecyclerView.setPullRefreshEnabled(false);

        xRecyclerView.setScrollAlphaChangeListener(new XRecyclerView.ScrollAlphaChangeListener() {
            @Override
            public void onAlphaChange(int alpha) {
            }

            @Override
            public int setLimitHeight() {
                return mScrollHeight;
            }
        });

        xRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // Load-more is forwarded only when a listener exists and nothing is already
                // running. Disabling swipe refresh afterwards stops a pull-down from starting a
                // second request before completion.
                if (null != onRefreshListener && !isRefreshing) {
                    onRefreshListener.onLoadMore();
                    isRefreshing = true;
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });

        swipeRefreshLayout.setEnabled(true);

        swipeRefreshLayout.setColorSchemeResources(R.color.swiperefresh_color1, R.color.swiperefresh_color2
                , R.color.swiperefresh_color3, R.color.swiperefresh_color4);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // This mirrors the load-more path: a swipe refresh blocks load-more until a
                // completion method re-enables it.
                if (null != onRefreshListener && !isRefreshing) {
                    onRefreshListener.onRefresh();
                    isRefreshing = true;
                    xRecyclerView.setLoadingMoreEnabled(false);
                }
            }
        });


        mImageToTop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                xRecyclerView.smoothScrollToPosition(0);
            }
        });

    }

    public void addHeaderView(View headerView) {
        xRecyclerView.addHeaderView(headerView);
    }

    public boolean isExistHeader() {
        return xRecyclerView.isExistHeader();
    }

    public void addFooterView(View view) {
        xRecyclerView.setFootView(view);
    }

    public XRecyclerView getCurrRecyclerView() {
        return xRecyclerView;
    }

    public void setEmptyView(View view) {
        xRecyclerView.setEmptyView(view);
    }

    public void setRefreshing(boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * Only the swipe layout's enabled state changes; super is not called, so the RelativeLayout
     * itself keeps its state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        swipeRefreshLayout.setEnabled(enabled);
        mCanRefresh = enabled;
    }

    public void setLoadingMoreEnabled(boolean enabled) {
        xRecyclerView.setLoadingMoreEnabled(enabled);
        mCanLoadMore = enabled;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return xRecyclerView.getLayoutManager();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        xRecyclerView.setAdapter(adapter);
    }

    /**
     * Use this when no further pages exist: it marks the list as having no more data. Unlike
     * onLoadCompleted, it does not call loadMoreComplete.
     */
    public void onLoadComplete() {
        isRefreshing = false;
        swipeRefreshLayout.setRefreshing(false);
        xRecyclerView.setNoMore(true);
        if (mCanRefresh) {
            swipeRefreshLayout.setEnabled(true);
        }
        if (mCanLoadMore) {
            xRecyclerView.setLoadingMoreEnabled(true);
        }
    }


    /**
     * Use this after a page arrives while more may follow: it ends the load-more indicator and
     * clears the no-more mark.
     */
    public void onLoadCompleted() {
        isRefreshing = false;
        swipeRefreshLayout.setRefreshing(false);
        xRecyclerView.loadMoreComplete();
        xRecyclerView.setNoMore(false);
        if (mCanRefresh) {
            swipeRefreshLayout.setEnabled(true);
        }
        if (mCanLoadMore) {
            xRecyclerView.setLoadingMoreEnabled(true);
        }
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        xRecyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Works only after setAdapter has been called.
     */
    public void notifyDataSetChanged() {
        xRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * A null listener is allowed; both gestures are then ignored and isRefreshing stays false.
     */
    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }


}
