/*
 * Stand-in for com.qozix.widget.EndlessRecyclerView (an endless-scrolling RecyclerView library that
 * no registry here serves), written from its callers: the search fragments of app.catalog and
 * app.ui.paging. A RecyclerView that, when the user scrolls down to within the vertical threshold
 * of its end, asks its adapter (an app.ui.paging.LoadMoreAdapter) for as many rows again as it holds.
 */
package com.qozix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.paging.EndlessScrollListener;
import app.ui.paging.LoadMoreAdapter;

public class EndlessRecyclerView extends RecyclerView {

    private int verticalThreshold;
    private boolean consistentItemSize;

    public EndlessRecyclerView(Context context) {
        this(context, null);
    }

    public EndlessRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new EndlessScrollListener(this));
    }

    /** Distance in pixels from the end of the content within which more rows are asked for. */
    public void setVerticalThreshold(int threshold) {
        verticalThreshold = threshold;
    }

    /** When every row has the same height, the distance to the end is reckoned from the row count. */
    public void setCanExpectConsistentItemSize(boolean consistent) {
        consistentItemSize = consistent;
    }

    /** Called on each scroll with its direction; scrolling down near the end loads more. */
    public void q(boolean right, boolean down) {
        Adapter adapter = getAdapter();
        if (!down || !(adapter instanceof LoadMoreAdapter) || getChildCount() == 0) return;
        if (distanceToEnd() <= verticalThreshold) {
            ((LoadMoreAdapter) adapter).loadMore(adapter.getItemCount());
        }
    }

    private int distanceToEnd() {
        if (!consistentItemSize) {
            return computeVerticalScrollRange() - computeVerticalScrollOffset() - computeVerticalScrollExtent();
        }
        View last = getChildAt(getChildCount() - 1);
        int below = last.getBottom() - (getHeight() - getPaddingBottom());
        int rowsAfter = getAdapter().getItemCount() - 1 - getChildAdapterPosition(last);
        return Math.max(0, below) + rowsAfter * last.getHeight();
    }
}
