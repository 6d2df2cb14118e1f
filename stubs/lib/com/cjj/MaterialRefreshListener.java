/*
 * Stand-in for the pull-to-refresh library's listener (the library is not served by a registry):
 * written from the app's callers, with only the members they use.
 */
package com.cjj;

public abstract class MaterialRefreshListener {

    public abstract void onRefresh(MaterialRefreshLayout materialRefreshLayout);

    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
    }
}
