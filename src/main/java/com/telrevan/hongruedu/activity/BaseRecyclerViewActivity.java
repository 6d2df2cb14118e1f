/*
 * Base for list screens with pull-to-refresh. initViews binds the list and the refresh layout by
 * fixed ids, so every subclass layout needs both views. Subclasses implement reload and call
 * loadSuccess after data arrives, which shows the list and stops the spinner.
 */
package com.telrevan.hongruedu.activity;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.telrevan.hongruedu.R;

/**
 * Use:带下拉刷新列表的页面基类
 */
public abstract class BaseRecyclerViewActivity extends BaseActivity {

    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected SwipeRefreshLayout mSwipeRefresh;

    @Override
    public void initViews() {
        super.initViews();
        mRecyclerView = $(R.id.mRecyclerView);
        mSwipeRefresh = $(R.id.mSwipeRefresh);
    }

    public abstract void reload();

    /**
     * Must run after initViews, because both fields are null until then.
     */
    public void loadSuccess() {
        mRecyclerView.setVisibility(View.VISIBLE);
        mSwipeRefresh.setRefreshing(false);
    }
}
