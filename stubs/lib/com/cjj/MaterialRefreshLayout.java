/*
 * Stand-in for the pull-to-refresh library's layout (the library is not served by a registry):
 * written from the app's callers. The pulling is handed on to the support library's
 * SwipeRefreshLayout; with load-more on, scrolling its RecyclerView to the end asks for more.
 */
package com.cjj;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MaterialRefreshLayout extends SwipeRefreshLayout {

    private MaterialRefreshListener listener;
    private boolean loadMore;
    private boolean loadingMore;

    public MaterialRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadMore(boolean loadMore) {
        this.loadMore = loadMore;
    }

    public void setMaterialRefreshListener(MaterialRefreshListener refreshListener) {
        listener = refreshListener;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof RecyclerView) {
                ((RecyclerView) getChildAt(i)).addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        if (loadMore && !loadingMore && dy > 0 && !recyclerView.canScrollVertically(1)) {
                            loadingMore = true;
                            listener.onRefreshLoadMore(MaterialRefreshLayout.this);
                        }
                    }
                });
            }
        }
    }

    // A pull ends in onTouchEvent or onStopNestedScroll with the spinner refreshing. It is caught
    // here: SwipeRefreshLayout's own listener waits for its spinner's View.onAnimationEnd, which
    // only a real draw calls (never under Robolectric).
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean was = isRefreshing();
        boolean handled = super.onTouchEvent(ev);
        pulled(was);
        return handled;
    }

    @Override
    public void onStopNestedScroll(View target) {
        boolean was = isRefreshing();
        super.onStopNestedScroll(target);
        pulled(was);
    }

    private void pulled(boolean was) {
        if (!was && isRefreshing() && listener != null) listener.onRefresh(this);
    }

    public void finishRefresh() {
        setRefreshing(false);
    }

    public void finishRefreshLoadMore() {
        loadingMore = false;
        setRefreshing(false);
    }

    public void finishRefreshing() {
        loadingMore = false;
        setRefreshing(false);
    }
}
