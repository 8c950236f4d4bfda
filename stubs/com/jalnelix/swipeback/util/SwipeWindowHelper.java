// Stand-in for the maker's swipe-back library: a drag that starts at the left edge and goes right
// over a third of the window finishes the activity; the content gets a cancel once the drag starts.
package com.jalnelix.swipeback.util;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.jalnelix.swipeback.ISwipeBack;

public class SwipeWindowHelper {

    private Activity activity;
    private ISwipeBack swipeBack;
    private final int edge;
    private final int slop;
    private float downX = -1;
    private boolean dragging;

    public SwipeWindowHelper(Activity activity, ISwipeBack swipeBack) {
        this.activity = activity;
        this.swipeBack = swipeBack;
        edge = (int) (20 * activity.getResources().getDisplayMetrics().density);
        slop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    public boolean processTouchEvent(MotionEvent ev) {
        if (activity == null || !swipeBack.supportSlideBack()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX() <= edge ? ev.getX() : -1;
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downX >= 0 && !dragging && ev.getX() - downX > slop) {
                    dragging = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    swipeBack.superEventDispatch(cancel);
                    cancel.recycle();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                if (dragging && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && ev.getX() - downX > activity.getWindow().getDecorView().getWidth() / 3f) {
                    activity.finish();
                }
                downX = -1;
                dragging = false;
                return wasDragging;
            default:
                return dragging;
        }
    }

    public void destroy() {
        activity = null;
        swipeBack = null;
    }
}
