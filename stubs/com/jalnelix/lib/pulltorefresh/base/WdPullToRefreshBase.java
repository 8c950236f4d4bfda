// Stand-in for the maker's pull-to-refresh library: a layout whose content can be dragged down
// from its top; released past 64dp, it tells the listener to refresh until onRefreshComplete.
package com.jalnelix.lib.pulltorefresh.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.jalnelix.lib.pulltorefresh.base.listener.OnRefreshListener;

public abstract class WdPullToRefreshBase extends FrameLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START
    }

    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float startY;

    public WdPullToRefreshBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getCurrentMode() {
        return mode;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isPullDownRefreshEnabled() {
        return mode == Mode.PULL_FROM_START;
    }

    public void onRefreshComplete() {
        refreshing = false;
        pull(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            return !refreshing && ev.getY() - startY > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && isPullDownRefreshEnabled();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float distance = Math.max(0, ev.getY() - startY) / 2;
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            pull(distance);
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if (ev.getAction() == MotionEvent.ACTION_UP && distance > 64 * getResources().getDisplayMetrics().density
                    && listener != null) {
                refreshing = true;
                listener.onPullDownToRefresh();
            } else {
                pull(0);
            }
        }
        return true;
    }

    private void pull(float distance) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationY(distance);
        }
    }
}
