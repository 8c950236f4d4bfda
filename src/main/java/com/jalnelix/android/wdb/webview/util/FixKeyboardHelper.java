/*
 * Shrinks an activity's content view to the part of the window the soft keyboard leaves visible,
 * and restores the full height when the keyboard goes away. assistActivity creates a helper that
 * hooks a global-layout listener onto the first child of android.R.id.content. On every layout
 * pass, possiblyResizeChildOfContent compares the visible height from computeUsableHeight with the
 * root view height and sets the child's layout height. Call it after the content view is set,
 * because that child must already exist.
 */
package com.jalnelix.android.wdb.webview.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.jalnelix.android.wdb.business.common.util.Rom;
import com.qualator.framework.annotation.Export;

/**
 * 软键盘弹出时调整内容区域高度
 */

@Export
public class FixKeyboardHelper {

    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass always applies a height.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    /**
     * The registered listener keeps this instance reachable; assistActivity keeps no reference.
     */
    private FixKeyboardHelper(Activity activity, boolean fullScreen) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent(fullScreen);
            }
        });

        // Captured once and changed in place; requestLayout makes each new height take effect.
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    public static void assistActivity(Activity activity, boolean fullScreen) {
        new FixKeyboardHelper(activity,fullScreen);
    }

    private void possiblyResizeChildOfContent(boolean fullScreen) {
        int usableHeightNow = computeUsableHeight(fullScreen);
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // A gap larger than a quarter of the root height counts as the keyboard being shown.
            // For example, with root 2000 and usable 1100, the gap of 900 exceeds 500, so the
            // height becomes 1100; with usable 1900, the gap is 100 and the height returns to
            // 2000.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // keyboard probably just became visible
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;//变成页面的高
            } else {
                // keyboard probably just became hidden
                frameLayoutParams.height = usableHeightSansKeyboard;
            }

            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight(boolean fullScreen) {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);

        //vivo且API低于28时，总是减去可见区域顶部
        if(Rom.isVivo() && Build.VERSION.SDK_INT<Build.VERSION_CODES.P){
            fullScreen = false;
        }

        // In full screen, the height runs from the top of the screen to the visible bottom;
        // otherwise the visible top, below the status bar, is subtracted as well.
        return (r.bottom - (fullScreen ? 0 : r.top));
    }

}
