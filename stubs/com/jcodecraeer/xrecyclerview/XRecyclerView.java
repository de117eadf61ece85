/*
 * Small working replacement for the XRecyclerView library (not served in this API): a RecyclerView
 * that shows header views above the rows of the adapter it is given (through a wrapping adapter
 * that follows the given adapter's notifyDataSetChanged), an empty view while that adapter has no rows,
 * and a foot view as last row while loading more. onLoadMore fires once when a scroll down shows
 * the last row, while load-more is enabled, not "no more" and not already loading;
 * setNoMore(true) stops it until setLoadingMoreEnabled(true) or loadMoreComplete() re-arms it.
 * Pull refresh and progress styles are kept as settings only (no visual).
 */
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class XRecyclerView extends RecyclerView {
    private static final int TYPE_FOOT = 99999;
    private static final int TYPE_HEADER_BASE = 100000;

    private final List<View> headerViews = new ArrayList<>();
    private View footView;
    private View emptyView;
    private Adapter userAdapter;
    private WrapAdapter wrapAdapter;
    private LoadingListener loadingListener;
    private ScrollAlphaChangeListener scrollAlphaChangeListener;
    private boolean pullRefreshEnabled = true;
    private int refreshProgressStyle;
    private int loadingMoreProgressStyle;
    private boolean loadingMoreEnabled = true;
    private boolean noMore;
    private boolean loadingData;

    private final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            wrapAdapter.notifyDataSetChanged();
            updateEmptyView();
        }
    };

    public XRecyclerView(Context context) {
        super(context);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRefreshProgressStyle(int style) {
        refreshProgressStyle = style;
    }

    public void setLoadingMoreProgressStyle(int style) {
        loadingMoreProgressStyle = style;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    public void setScrollAlphaChangeListener(ScrollAlphaChangeListener listener) {
        scrollAlphaChangeListener = listener;
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    /** Enabling also re-arms load-more: clears "no more" and the loading flag. */
    public void setLoadingMoreEnabled(boolean enabled) {
        loadingMoreEnabled = enabled;
        if (enabled) {
            noMore = false;
            setLoadingData(false);
        }
    }

    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
        setLoadingData(false);
    }

    /** Ends a load-more; more pages may follow. */
    public void loadMoreComplete() {
        noMore = false;
        setLoadingData(false);
    }

    public void addHeaderView(View view) {
        headerViews.add(view);
        if (wrapAdapter != null) {
            wrapAdapter.notifyDataSetChanged();
        }
    }

    public boolean isExistHeader() {
        return !headerViews.isEmpty();
    }

    public void setFootView(View view) {
        footView = view;
    }

    public void setEmptyView(View view) {
        emptyView = view;
        updateEmptyView();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (userAdapter != null) {
            userAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        userAdapter = adapter;
        wrapAdapter = adapter == null ? null : new WrapAdapter();
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        super.setAdapter(wrapAdapter);
        updateEmptyView();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (scrollAlphaChangeListener != null) {
            int limit = scrollAlphaChangeListener.setLimitHeight();
            long scrolled = computeVerticalScrollOffset();
            int alpha = limit <= 0 ? 255 : (int) Math.max(0, Math.min(255, scrolled * 255 / limit));
            scrollAlphaChangeListener.onAlphaChange(alpha);
        }
        if (dy > 0 && loadingListener != null && loadingMoreEnabled && !noMore && !loadingData
                && userAdapter != null && lastRowVisible()) {
            setLoadingData(true);
            loadingListener.onLoadMore();
        }
    }

    private boolean lastRowVisible() {
        View last = getChildAt(getChildCount() - 1);
        if (last == null) {
            return false;
        }
        return getChildAdapterPosition(last) >= headerViews.size() + userAdapter.getItemCount() - 1;
    }

    private void setLoadingData(boolean loading) {
        if (loadingData == loading) {
            return;
        }
        loadingData = loading;
        if (footView != null && wrapAdapter != null) {
            wrapAdapter.notifyDataSetChanged();
        }
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            boolean empty = userAdapter == null || userAdapter.getItemCount() == 0;
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    private boolean footShown() {
        return footView != null && loadingData;
    }

    private class WrapAdapter extends Adapter<ViewHolder> {

        @Override
        public int getItemCount() {
            return headerViews.size() + userAdapter.getItemCount() + (footShown() ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerViews.size()) {
                return TYPE_HEADER_BASE + position;
            }
            int row = position - headerViews.size();
            if (row >= userAdapter.getItemCount()) {
                return TYPE_FOOT;
            }
            return userAdapter.getItemViewType(row);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType >= TYPE_HEADER_BASE && viewType - TYPE_HEADER_BASE < headerViews.size()) {
                return fixedHolder(headerViews.get(viewType - TYPE_HEADER_BASE));
            }
            if (viewType == TYPE_FOOT) {
                return fixedHolder(footView);
            }
            return userAdapter.onCreateViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int row = position - headerViews.size();
            if (row >= 0 && row < userAdapter.getItemCount()) {
                userAdapter.onBindViewHolder(holder, row);
            }
        }

        /** A holder for a header or the foot view, full width and never recycled into the pool. */
        private ViewHolder fixedHolder(View view) {
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            ViewHolder holder = new ViewHolder(view) {
            };
            holder.setIsRecyclable(false);
            return holder;
        }
    }

    public interface LoadingListener {
        /**
         * No code in this stub ever calls onRefresh, because it tracks no pull-down gesture and
         * has no refresh header. In the library, pulling its refresh header down far enough and
         * releasing calls onRefresh while pull refresh is enabled.
         */
        void onRefresh();

        void onLoadMore();
    }

    public interface ScrollAlphaChangeListener {
        void onAlphaChange(int alpha);

        int setLimitHeight();
    }
}
