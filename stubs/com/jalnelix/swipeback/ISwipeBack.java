// Stand-in for the maker's swipe-back library: a screen that can be closed by a swipe from its edge.
package com.jalnelix.swipeback;

import android.view.MotionEvent;

public interface ISwipeBack {

    boolean supportSlideBack();

    void superEventDispatch(MotionEvent ev);
}
