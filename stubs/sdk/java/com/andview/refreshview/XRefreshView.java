// Stand-in for the XRefreshView pull-to-refresh library (XRefreshView); this is not that library's code.
package com.andview.refreshview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout around a RecyclerView. A tap on the header view, or a downward drag
 * while the list is at its top, calls onRefresh(). Scrolling the list to its end, or an upward
 * drag while it is there, calls onLoadMore(true). stopRefresh() and stopLoadMore() end a refresh
 * and a load; setLoadComplete(true) ends both and stops load-more until the next refresh.
 */
public class XRefreshView extends LinearLayout {

    /** The listener: onRefresh() refreshes, onLoadMore(boolean isSilence) loads more. */
    public static class SimpleXRefreshListener {
        public void onRefresh() {
        }

        public void onLoadMore(boolean isSilence) {
        }
    }

    private SimpleXRefreshListener listener;
    private RecyclerView recyclerView;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable = true;
    private boolean autoLoadMore = true;
    private boolean refreshing;
    private boolean loading;
    private boolean loadComplete;
    private int pinnedTime;
    private boolean moveForHorizontal;
    private boolean pinnedContent;
    private float downY;
    private final int dragDistance;

    public XRefreshView(Context context) {
        this(context, null);
    }

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        dragDistance = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof RecyclerView) {
            recyclerView = (RecyclerView) child;
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    if (dy > 0 && autoLoadMore && !view.canScrollVertically(1)) {
                        startLoadMore();
                    }
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && recyclerView != null) {
            float moved = ev.getY() - downY;
            if (moved > dragDistance && !recyclerView.canScrollVertically(-1)) {
                startRefresh();
            } else if (moved < -dragDistance && !recyclerView.canScrollVertically(1)) {
                startLoadMore();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    void startRefresh() {
        if (listener == null || !pullRefreshEnable || refreshing) {
            return;
        }
        refreshing = true;
        loadComplete = false;
        listener.onRefresh();
    }

    void startLoadMore() {
        if (listener == null || !pullLoadEnable || refreshing || loading || loadComplete) {
            return;
        }
        loading = true;
        listener.onLoadMore(true);
    }

    public void setPinnedTime(int time) {
        // The time is only stored and never read, unlike XRefreshView, where it sets how long the
        // header stays shown after a refresh ends.
        pinnedTime = time;
    }

    public void setMoveForHorizontal(boolean move) {
        // The setting is only stored. XRefreshView uses it to let horizontal swipes pass to the
        // content, which this stub never does.
        moveForHorizontal = move;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    public void setAutoLoadMore(boolean auto) {
        autoLoadMore = auto;
    }

    public void setPinnedContent(boolean pinned) {
        // The setting is only stored. In XRefreshView it keeps the content still while the header
        // is pulled down.
        pinnedContent = pinned;
    }

    public void setCustomHeaderView(View header) {
        addView(header, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startRefresh();
            }
        });
    }

    public void setXRefreshViewListener(SimpleXRefreshListener listener) {
        this.listener = listener;
    }

    /** Ends a refresh. */
    public void stopRefresh() {
        refreshing = false;
    }

    /** Ends a load-more. */
    public void stopLoadMore() {
        loading = false;
    }

    public void setLoadComplete(boolean complete) {
        refreshing = false;
        loading = false;
        loadComplete = complete;
    }
}
