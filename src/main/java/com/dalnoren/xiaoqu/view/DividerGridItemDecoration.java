/*
 * Draws grid lines for a RecyclerView. getItemOffsets() reserves a divider-wide strip to the right
 * of and below each cell, and onDraw() paints those strips. Both use the same last-column and
 * last-row tests, so the reserved space and the paint agree.
 */
package com.dalnoren.xiaoqu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 网格分割线
 * Thin lines between the cells of a GridLayoutManager grid: to the right of every cell but the last
 * column, and below every cell but the last row.
 */
public class DividerGridItemDecoration extends RecyclerView.ItemDecoration {

    private Paint mPaint;
    private int mDividerSize;

    public DividerGridItemDecoration(Context context) {
        mPaint = new Paint();
        mPaint.setColor(0xffe5e5e5);
        mPaint.setStyle(Paint.Style.FILL);
        // Density rounded to whole pixels, at least 1: density 2.75 gives 3, and a density below
        // 0.5 would round to 0 and is raised to 1.
        mDividerSize = Math.max(1, (int) (context.getResources().getDisplayMetrics().density + 0.5f));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position gets no offset.
        if (position == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        int spanCount = getSpanCount(parent);
        int itemCount = parent.getAdapter().getItemCount();
        outRect.set(0, 0, isLastColumn(position, spanCount) ? 0 : mDividerSize,
                isLastRow(position, spanCount, itemCount) ? 0 : mDividerSize);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int spanCount = getSpanCount(parent);
        int itemCount = parent.getAdapter().getItemCount();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getLeft() - params.leftMargin;
            int top = child.getTop() - params.topMargin;
            int right = child.getRight() + params.rightMargin;
            int bottom = child.getBottom() + params.bottomMargin;
            boolean lastColumn = isLastColumn(position, spanCount);
            // 右边的竖线
            if (!lastColumn) {
                c.drawRect(right, top, right + mDividerSize, bottom, mPaint);
            }
            // 下边的横线，包括右下角
            if (!isLastRow(position, spanCount, itemCount)) {
                // Unless the cell is in the last column, the horizontal line runs one divider
                // width past the right edge, to fill the corner where it meets the vertical line.
                c.drawRect(left, bottom, lastColumn ? right : right + mDividerSize, bottom + mDividerSize, mPaint);
            }
        }
    }

    private int getSpanCount(RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            return ((GridLayoutManager) layoutManager).getSpanCount();
        }
        // Any other layout manager counts as one column, so every cell is in the last column and
        // only horizontal lines are drawn.
        return 1;
    }

    private boolean isLastColumn(int position, int spanCount) {
        // Works from the position alone and counts each item as one span: with 3 spans, positions
        // 2, 5 and 8 end their rows.
        return (position + 1) % spanCount == 0;
    }

    private boolean isLastRow(int position, int spanCount, int itemCount) {
        // With 3 spans and 7 items the last row holds 7 % 3 = 1 item, so only position 6 is in it;
        // with 6 items it holds 3, positions 3 to 5.
        int lastRowCount = itemCount % spanCount == 0 ? spanCount : itemCount % spanCount;
        return position >= itemCount - lastRowCount;
    }
}
