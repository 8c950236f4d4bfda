// Stand-in for the maker's pull-to-refresh library: the pull-to-refresh layout around one content view.
package com.jalnelix.lib.pulltorefresh.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class WdViewContainer extends WdPullToRefreshBase {

    protected View contentView;

    public WdViewContainer(Context context) {
        this(context, null);
    }

    public WdViewContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WdViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addContentView(View view) {
        contentView = view;
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
