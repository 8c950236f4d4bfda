// Stand-in for the maker's pull-to-refresh library: told when the user pulls the content to refresh.
package com.jalnelix.lib.pulltorefresh.base.listener;

public interface OnRefreshListener {

    void onPullDownToRefresh();

    void onPullUpToRefresh();
}
