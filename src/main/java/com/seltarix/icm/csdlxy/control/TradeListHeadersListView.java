/*
 * A list view that asks for the next page when scrolling comes to rest at the bottom, and passes
 * header taps to a single listener. onScroll records whether the last row is visible, and
 * onScrollStateChanged fires the loading callback when the list turns idle in that state. The view
 * registers itself as its own scroll listener, so setting a different one replaces this logic.
 */
package com.seltarix.icm.csdlxy.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 交易列表：各行带所属月份的分组头；滑到底停下时加载下一页
 */
public class TradeListHeadersListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnHeaderClickListener {
        void onHeaderClick(TradeListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky);
    }

    public interface OnLoadingMoreLinstener {
        void OnLoadingMore();
    }

    private OnHeaderClickListener headerClickListener;
    private OnLoadingMoreLinstener loadingMoreListener;
    private boolean atEnd;

    public TradeListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        headerClickListener = listener;
    }

    public void setLoadingMoreListener(OnLoadingMoreLinstener listener) {
        loadingMoreListener = listener;
    }

    /** Called by the adapter when the header above row itemPosition is tapped. */
    public void headerClicked(View header, int itemPosition, long headerId) {
        if (headerClickListener != null) {
            // currentlySticky is always passed as false.
            headerClickListener.onHeaderClick(this, header, itemPosition, headerId, false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // This fires again on each stop at the bottom, so the loading listener sees repeated calls
        // while the list stays there.
        if (scrollState == SCROLL_STATE_IDLE && atEnd && loadingMoreListener != null) {
            loadingMoreListener.OnLoadingMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 20 rows, the first visible at 15 and 5 visible, 15 + 5 = 20 >= 20, so
        // atEnd is true. An empty list never counts as being at the end.
        atEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
    }
}
