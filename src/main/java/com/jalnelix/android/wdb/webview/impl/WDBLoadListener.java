/*
 * Page-load listener for the Tencent web view that relays page events to an H5Listener through an
 * H5ListenerSnapshot, so events raised before setListener are buffered. On page finish it updates
 * the title, injects a local script into trusted pages, and schedules a small scroll on older
 * Android versions. It also reports once per instance how long the jump from a native page took.
 * Shop links in special mode and type 28 chain actions close the page. Geolocation is granted only
 * to trusted origins, and share data comes from an H5ShareAgent. The inherited systemWebView, when
 * set, is used in place of the passed WebView.
 */
package com.jalnelix.android.wdb.webview.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.qualator.buyer.util.FileUtil;
import com.fenvolin.qualator.buyer.util.LogUtil;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.sdk.WebView;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;
import com.jalnelix.android.wdb.share.bean.ShareDO;
import com.jalnelix.android.wdb.webview.bean.WebShareSellerNoteBean;
import com.jalnelix.android.wdb.webview.interfaces.H5Listener;
import com.jalnelix.android.wdb.webview.interfaces.WDBWebViewDelegate;
import com.jalnelix.android.wdb.webview.util.H5ShareAgent;
import com.jalnelix.android.wdb.webview.util.UrlUtils;
import com.jalnelix.android.wdb.webview.util.WebViewUtil;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.webview.util.WDUrlCheck;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Export
public class WDBLoadListener extends AbsLoadListener {
    /**
     * Chain action type that closes the page; it is compared with the incoming type as the string
     * "28".
     */
    private static final int TYPE_PAGE_CLOSE_BACK_APP = 28;
    protected static final Logger logger = LogUtil.getLogger();
    /**
     * False unless a constructor or setSpecial sets it.
     */
    private boolean isSpecial = false;
    /**
     * Assigned in every constructor and never replaced.
     */
    private H5ListenerSnapshot mListener;
    private H5ShareAgent mShareAgent;
    /**
     * Keeps the jump-cost event to at most one per listener instance.
     */
    private boolean hasTracked = false;

    public WDBLoadListener(Context context, boolean special) {
        super(context);
        initShareAgent();
        this.isSpecial = special;
        mListener = new H5ListenerSnapshot();
    }

    public WDBLoadListener(Context context) {
        super(context);
        initShareAgent();
        mListener = new H5ListenerSnapshot();
    }

    public WDBLoadListener(Context context, boolean special, WDBWebViewDelegate delegate) {
        // The delegate constructors give the superclass the delegate instead of the context.
        super(delegate);
        initShareAgent();
        this.isSpecial = special;
        mListener = new H5ListenerSnapshot();
    }

    public WDBLoadListener(Context context, WDBWebViewDelegate webViewDelegate) {
        super(webViewDelegate);
        initShareAgent();
        mListener = new H5ListenerSnapshot();
    }

    public H5Listener getSnapshotListener() {
        return mListener;
    }

    public void setSpecial(boolean special) {
        this.isSpecial = special;
    }

    public void setListener(H5Listener h5Listener) {
        // Attaching a listener replays anything the snapshot buffered in the meantime, such as a
        // close request or a title.
        mListener.setH5Listener(h5Listener);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // On KitKat exactly, both this title update and the delayed scroll in scrollBeforeKITKAT
        // run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (mListener != null) {
                mListener.onModifyTitleReq(systemWebView != null ? systemWebView.getTitle() : webView.getTitle());
            }
        }
        // 判断业务方需要注入新的js 环境
        injectJs(webView, url);
        scrollBeforeKITKAT(webView);

        Context context;
        if (systemWebView != null) {
            context = systemWebView.getContext();
        } else {
            context = webView.getContext();
        }
        if (context instanceof Activity) {
            // This check comes after injection and scrolling, so returning here skips only the
            // timing event.
            if (hasTracked)
                return;
            // The start time is an elapsedRealtime value from the host activity's intent; a value
            // of 0 or a missing extra means nothing is reported.
            long nativePageJumpStart = ((Activity) context).getIntent().getLongExtra("nativePageJumpStart", 0);
            if (nativePageJumpStart > 0) {
                // Both values come from elapsedRealtime, so the difference is in milliseconds; a
                // start of 10000 and a current time of 10350 report 350.
                long nativePageJumpCost = SystemClock.elapsedRealtime() - nativePageJumpStart;
                Log.e("nativePageJumpCost", "" + nativePageJumpCost);

                Map<String, Object> jumpCostArgs = new HashMap<>(2);
                jumpCostArgs.put("nativePageJumpStart", nativePageJumpCost);
                jumpCostArgs.put("url", url);

                WDUT.trackEvent(UTEventInfo.newBuilder().setArg1("nativePageJumpStart").setArgs(jumpCostArgs).setEventId(3511).build());

                // Set only after a report, so page finishes without a start time keep checking on
                // later loads.
                hasTracked = true;
            }
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        if (mListener != null)
            mListener.onLoadUrl(url);
        // The previous page's share data is cleared first, and the share callback fires after the
        // reset. With no listener yet, the snapshot stores that signal.
        resetShareInfo();
        if (mListener != null) {
            mListener.shareInfoGotCallback();
        }
        if (mListener != null) {
            mListener.onPageStarted();
        }
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        super.onProgressChanged(webView, newProgress);
        if (mListener != null) {
            mListener.onProgress(newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
        if (mListener != null) {
            mListener.onModifyTitleReq(title);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (isSpecial && UrlUtils.isGotoShop(url)) {
            if (mListener != null) {
                mListener.onFinishRequest();
            }
            // Returning true stops the web view from loading the shop URL, because the page closes
            // instead.
            return true;
        }
        return super.shouldOverrideUrlLoading(webView, url);
    }

    @Override
    public boolean onWithinChain(Context context, WebView webView, String type, Map<String, String> params) {
        if (String.valueOf(TYPE_PAGE_CLOSE_BACK_APP).equals(type)) {
            if (mListener != null) {
                mListener.onFinishRequest();
            }
            return true;
        }
        return super.onWithinChain(context, webView, type, params);
    }

    private void injectJs(WebView webView, String currentUrl) {
        try {
            // 注册JS 调用本地的方法
            if (WDUrlCheck.isTrustUrl(currentUrl)) {
                executeLocalJS(webView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void executeLocalJS(WebView webView) {

        WebViewUtil.injectSupportTypeJs(webView);
        // The script text is loaded by the name "local_js". An empty result injects nothing beyond
        // the support-type script above.
        String localJs = FileUtil.loadString(systemWebView != null ? systemWebView.getContext() : webView.getContext(), "local_js");
        if (!TextUtils.isEmpty(localJs)) {
            StringBuilder jsCode = new StringBuilder();
            jsCode.append("javascript: (function(){");
            jsCode.append(localJs);
            // The newline ends any trailing line comment in the loaded script, so call_entry()
            // still runs inside the wrapping function.
            jsCode.append("\n");
            jsCode.append("call_entry();");
            jsCode.append("})()");

            if (systemWebView != null) {
                systemWebView.loadUrl(jsCode.toString());
            } else {
                webView.loadUrl(jsCode.toString());
            }
        }
    }

    private void scrollBeforeKITKAT(WebView webView) {
        // On KitKat and below, scroll(0, 5) goes through the snapshot after 500 ms, and the
        // snapshot buffers it if no listener is attached yet.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (systemWebView != null) {
                systemWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.scroll(0, 5);
                        }
                    }
                }, 500);
            } else {
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.scroll(0, 5);
                        }
                    }
                }, 500);
            }
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback geolocationPermissionsCallback) {
        boolean allow = false;
        try {
            // Only trusted origins get location access, and an exception leaves it denied. The
            // false last argument asks that the answer not be remembered.
            allow = WDUrlCheck.isTrustUrl(origin);
        } catch (Exception e) {
            e.printStackTrace();
        }
        geolocationPermissionsCallback.invoke(origin, allow, false);
    }

    /**
     * ------------- 分享相关 ----------------
     */
    private void initShareAgent() {
        mShareAgent = new H5ShareAgent();
    }

    public void showOption(JSONObject shareInfo) {
        if (!initShareBean(shareInfo)) {
            //TODO 错误统计
        }
    }

    /**
     * 初始化分享数据
     */
    private boolean initShareBean(JSONObject shareInfo) {
        // Returns whether the agent accepted the share JSON.
        return mShareAgent.initShareInfo(shareInfo);
    }

    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            mListener.onModifyTitleReq(title);
        }
    }

    /**
     * @return 是否可分享
     */
    public boolean showShareIcon() {
        // Gives the same result as enableShare(); both ask the share agent.
        return mShareAgent.enableShare();
    }

    public boolean enableShare() {
        return mShareAgent.enableShare();
    }


    /**
     * @return 获取分享的数据
     */
    @Deprecated
    public WebShareSellerNoteBean getShareBean() {
        return mShareAgent.shareBeen;
    }

    public ShareDO getShareDO() {
        return mShareAgent.newShareBean;
    }

    public JSONObject getH5ShareContext() {
        return mShareAgent.mH5ShareContext;
    }

    public boolean hasShareInfo() {
        // True when either the older WebShareSellerNoteBean or the newer ShareDO is present.
        return mShareAgent.shareBeen != null || mShareAgent.newShareBean != null;
    }

    public void resetShareInfo() {
        if (mShareAgent == null) {
            return;
        }
        mShareAgent.resetShareInfo();
    }

    public void shareInfoGotCallback() {
        if (mListener != null) {
            mListener.shareInfoGotCallback();
        }
    }

    public void onStop() {
        if (mListener != null) {
            // Clears the snapshot's listener and stored events, so later events are buffered for
            // the next setListener.
            mListener.onStop();
        }
    }
}
