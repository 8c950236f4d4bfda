/*
 * Tracks the vertical drag direction and an edge flag, so callers can tell when the page has
 * over-scrolled and the user is still dragging downward. Touch, scroll and over-scroll callbacks
 * reach the inner callback client either directly or through an extension that forwards each call
 * to it. The client updates the two public fields, then hands the event back to the base view's
 * super_ methods. A move that flips direction clears the edge flag, and the next over-scroll
 * callback sets it again.
 */
package com.jalnelix.android.wdb.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewClientExtension;
import com.tencent.smtt.export.external.extension.proxy.ProxyWebViewClientExtension;
import com.tencent.smtt.sdk.WebViewCallbackClient;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.webview.WDWebView;

import java.util.Map;

/**
 * Tracks the vertical touch direction and whether the webview has been over-scrolled to an edge.
 * At move event, {@link #isReachEdge} indicates whether webview has been scrolled most up or down.
 * Webview be scrolled most means it will be overScrolled, and the pull down event will be enabled.
 */
@Export
public class WDPullDownWebView extends WDWebView {
    /**
     * One instance shared by the direct registration and the extension proxy, so both paths update
     * the same downY, direction and edge flag.
     */
    private CallbackClient mCallbackClient = new CallbackClient();

    /**
     * Each constructor calls init() after super() returns, when the field initializers for the
     * client and the extension have already run.
     */
    public WDPullDownWebView(Context context) {
        super(context);
        init();
    }

    public WDPullDownWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WDPullDownWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * True only when an over-scroll has happened since the last direction change and the last move
     * went down. For example, a drag from y=100 to y=140 gives direction 1, and the result is true
     * once onOverScrolled fires.
     */
    public boolean canScrollVerticalInner() {
        return isReachEdge && direction == 1;
    }

    public WDPullDownWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        init();
    }

    public WDPullDownWebView(Context context, AttributeSet attrs, int defStyle, Map<String, Object> javascriptInterfaces, boolean privateBrowsing) {
        super(context, attrs, defStyle, javascriptInterfaces, privateBrowsing);
        init();
    }

    @Export
    public class CallbackClient implements WebViewCallbackClient {
        /**
         * Stays -1 until the first ACTION_DOWN, so a move without a prior down is measured against
         * -1 and counts as downward for any y above -1.
         */
        private float downY = -1;

        @Override
        public boolean onTouchEvent(MotionEvent motionEvent, View webView) {
            handleMotion(motionEvent);
            return WDPullDownWebView.this.super_onTouchEvent(motionEvent);
        }

        /**
         * Each move is compared with the y of the gesture's down event, not the previous move. A
         * down at 200 and a move to 150 give dy=-50 and direction 0, and a dy of exactly 0 also
         * gives 0.
         */
        private void handleMotion(MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                downY = motionEvent.getY();
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                final float curY = motionEvent.getY();
                float dy = curY - downY;
                int dir = dy > 0 ? 1 : 0;
                // Only a direction change clears the flag. ACTION_DOWN does not, so the flag
                // carries over to the next gesture while the direction stays the same.
                if (dir != direction) {
                    isReachEdge = false;
                }
                direction = dir;
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent motionEvent, View view) {
            return WDPullDownWebView.this.super_onInterceptTouchEvent(motionEvent);
        }

        @Override
        public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent, View webView) {
            return WDPullDownWebView.this.super_overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent motionEvent, View view) {
            return WDPullDownWebView.this.super_dispatchTouchEvent(motionEvent);
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt, View view) {
            WDPullDownWebView.this.super_onScrollChanged(l, t, oldl, oldt);
        }

        @Override
        public void invalidate() {

        }

        @Override
        public void computeScroll(View webView) {
            WDPullDownWebView.this.super_computeScroll();
        }

        @Override
        public void onOverScrolled(int x, int y, boolean clamp, boolean isDirectionX, View view) {
            WDPullDownWebView.this.super_onOverScrolled(x, y, clamp, isDirectionX);
            // Set after the base handling for any over-scroll, including horizontal ones, since
            // clamp and isDirectionX are ignored. This is the only place in the class that sets
            // the flag to true.
            isReachEdge = true;
        }
    }

    private void init() {
        // The extension is installed only when getX5WebViewExtension() is non-null, and it
        // forwards into the same client.
        setWebViewCallbackClient(mCallbackClient);

        if (getX5WebViewExtension() != null) {
            setWebViewClientExtension(extension);
        }
    }
    /**
     * Forwards touch, scroll and over-scroll calls to mCallbackClient, so the tracking also runs
     * when events arrive through the extension. onReceivedViewSource and invalidate do nothing.
     */
    private IX5WebViewClientExtension extension = new ProxyWebViewClientExtension() {
        @Override
        public boolean onTouchEvent(MotionEvent motionEvent, View webView) {
            return mCallbackClient.onTouchEvent(motionEvent,webView);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent motionEvent, View view) {
            return mCallbackClient.onInterceptTouchEvent(motionEvent,view);
        }


        @Override
        public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent, View webView) {
            return mCallbackClient.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent,webView);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent motionEvent, View view) {
            return  mCallbackClient.dispatchTouchEvent(motionEvent,view);
        }

        @Override
        public void onReceivedViewSource(final String viewSource) {
        }
        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt, View webView) {
            mCallbackClient.onScrollChanged(l,t,oldl,oldt,webView);
        }

        @Override
        public void invalidate() {
        }

        @Override
        public void computeScroll(View webView) {
            mCallbackClient.computeScroll(webView);
        }

        @Override
        public void onOverScrolled(int x, int y, boolean clamp, boolean isDirectionX, View view) {
            mCallbackClient.onOverScrolled(x,y,clamp,isDirectionX,view);
        }

    };

    /**
     * Written by the callback client and read by canScrollVerticalInner. Because it is public,
     * other code can read or reset it.
     */
    public boolean isReachEdge = false;
    /**
     * 1 after a move with dy > 0, otherwise 0. It starts at 1, so before any move only the edge
     * flag decides canScrollVerticalInner.
     */
    public int direction = 1;
}
