/*
 * Wraps a web view in a pull-down-to-refresh container and decides whether a downward drag starts
 * a refresh or scrolls the page. onInterceptTouchEvent records where each gesture starts and flags
 * it once it is steep enough. isPullDownRefreshEnabled then allows a refresh only when the page
 * sits at its top and the gesture is that steep. For a WDPullDownWebView, its inner content must
 * also allow it.
 */
package com.jalnelix.android.wdb.webview.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenvolin.qualator.buyer.appconfig.ConfigAgent;
import com.tencent.smtt.sdk.WebView;
import com.jalnelix.android.wdb.webview.WDPullDownWebView;
import com.jalnelix.lib.pulltorefresh.base.WdViewContainer;
import com.qualator.framework.annotation.Export;

@Export
public class WdbWebViewContainer extends WdViewContainer {

    private boolean isRefreshAngle = false;
    private float mLastX;
    private float mLastY;
    //控制h5的嵌套滚动冲突是否使用先手处理
    // 传true，使用自己的处理，不是真正的事件监听，而是根据界面的状态判断touch事件是否需要拦截
    private boolean fixInnerScroll = true;

    public WdbWebViewContainer(Context context) {
        super(context);
        init();
    }

    public WdbWebViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WdbWebViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // Remote config switch. A missing or empty value keeps the inner-scroll check on; any
        // other text turns it on only if it reads "true", ignoring case.
        String innerScrollParam = ConfigAgent.getConfigParams("kWDNewWebViewAppConfig", "fixH5InnerScroll");
        if(TextUtils.isEmpty(innerScrollParam)){
            fixInnerScroll = true;
        }else{
            fixInnerScroll = Boolean.parseBoolean(innerScrollParam);
        }
    }

    @Override
    public boolean isPullDownRefreshEnabled() {
        if(!super.isPullDownRefreshEnabled()){
            return false;
        }

        // For this WebView type, the scroll position is checked on the view returned by getView().
        View actualView = (contentView instanceof WebView) ?
                ((WebView) contentView).getView() : contentView;
        // The page can still scroll up, so the drag belongs to the page.
        if(actualView.canScrollVertically(-1)){
            return false;
        }
        if(!isRefreshAngle){
            return false;
        }
        if(contentView instanceof WDPullDownWebView&& fixInnerScroll){
            // With the config switch on, the inner content has the final say.
            return ((WDPullDownWebView)contentView).canScrollVerticalInner();
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN :
                mLastX = ev.getX();
                mLastY = ev.getY();
                // Each new touch clears the flag, so a previous gesture's angle never carries
                // over.
                isRefreshAngle = false;
                break;
            case MotionEvent.ACTION_MOVE :
                float deltaX = Math.abs(ev.getX() - mLastX);
                float deltaY = Math.abs(ev.getY() - mLastY);
                // Steep means vertical movement above four times the horizontal. For example, 50
                // px down and 10 px across gives 5 and passes. With no horizontal movement the
                // float ratio is infinite and passes, and no movement at all gives NaN and fails.
                if (deltaY / deltaX > 4.0f) {
                    isRefreshAngle = true;
                }
                break;
            default :
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }


}
