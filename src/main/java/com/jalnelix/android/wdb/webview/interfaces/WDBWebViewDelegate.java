/*
 * Wraps two interchangeable web views, an X5-based one and a system one, behind one facade.
 * initWebView picks the kind from two flags, builds the view through an optional creator, and
 * records the choice in useX5WebView. Every other method then forwards to whichever view that flag
 * names. initWebView must run before the forwarders, since most of them dereference the chosen
 * field without a null check. A failed build is reported and retried once after a hook is
 * installed; if the retry also fails, the hosting activity is finished.
 */
package com.jalnelix.android.wdb.webview.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.jalnelix.android.wdb.webview.WDBJSBridge;
import com.jalnelix.android.wdb.webview.WDBSysWebView;
import com.jalnelix.android.wdb.webview.WDBWebCreator;
import com.jalnelix.android.wdb.webview.WDBWebView;
import com.jalnelix.android.wdb.webview.create.WebViewCreator;
import com.jalnelix.android.wdb.webview.util.WebViewHookUtil;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.webview.WDWebView;
import com.qualator.lib.webview.WDWebX5;
import com.qualator.lib.webview.system.SystemWebView;

@Export
public class WDBWebViewDelegate {

    /**
     * Defaults to true, so before initWebView runs the forwarders target the X5 field, which is
     * still null.
     */
    protected boolean useX5WebView = true;

    protected WDBWebView wdbWebView;

    protected WDBSysWebView wdbSysWebView;

    protected UrlCheckInterceptor mUrlCheckInterceptor;

    public boolean initWebView(Context context, boolean isUseX5, boolean isUseX5SystemCore) {
        return initWebView(context, isUseX5, isUseX5SystemCore, null, null);
    }


    public boolean initWebView(Context context, boolean isUseX5, boolean isUseX5SystemCore, WebViewCreator<WDBWebView> x5WebViewCreator, WebViewCreator<WDBSysWebView> sysWebViewCreator) {
        // Set before construction and not reverted on failure. Either flag selects the X5 view:
        // for example, (false, true) builds the X5 view and then switches it to the system core.
        useX5WebView = isUseX5 || isUseX5SystemCore;
        try {
            // isUseX5 wins when both flags are true, so useSystemCore is not applied in that case.
            if (isUseX5) {
                initX5WebView(context, x5WebViewCreator);
            } else if (isUseX5SystemCore) { //X5webview,用系统内核
                initX5WebView(context, x5WebViewCreator);
                WDWebX5.getInstance().useSystemCore();
            } else {
                initSysWebView(context, sysWebViewCreator);
            }

        } catch (RuntimeException e) {
            e.printStackTrace();
            WebViewHookUtil.reportWebViewIssue("WebViewCrash", "exception", e.getMessage());
            // Installs the hook before the retry, which repeats exactly the same branch once.
            WebViewHookUtil.hookWebViewDelegate();
            try {
                if (isUseX5) {
                    initX5WebView(context, x5WebViewCreator);
                } else if (isUseX5SystemCore) {
                    initX5WebView(context, x5WebViewCreator);
                    WDWebX5.getInstance().useSystemCore();
                } else {
                    initSysWebView(context, sysWebViewCreator);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                WebViewHookUtil.reportWebViewIssue("WebViewCrash2", "exception", ex.getMessage());
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
                return false;
            }

        }
        // true means a view was built, either on the first try or on the retry.
        return true;
    }

    private void initX5WebView(Context context, WebViewCreator<WDBWebView> webViewCreator) {
        // A supplied creator replaces the default constructor, and whatever it returns is stored
        // in the field.
        if (webViewCreator != null) {
            wdbWebView = webViewCreator.create(context);
        } else {
            wdbWebView = new WDBWebView(context);
        }
    }

    private void initSysWebView(Context context, WebViewCreator<WDBSysWebView> webViewCreator) {
        if (webViewCreator != null) {
            wdbSysWebView = webViewCreator.create(context);
        } else {
            wdbSysWebView = new WDBSysWebView(context);
        }
    }

    /**
     * Binds the bridge to whichever view initWebView chose.
     */
    public WDBJSBridge createJSBridge() {
        WDBJSBridge result;
        if (useX5WebView) {
            result = WDBJSBridge.create(wdbWebView);
        } else {
            result = WDBJSBridge.create(wdbSysWebView);
        }
        return result;
    }

    public WDBWebCreator.WDBWebBuilder createWebBuilder() {
        if (useX5WebView) {
            return WDBWebCreator.with(wdbWebView);
        } else {
            return WDBWebCreator.with(wdbSysWebView);
        }
    }

    public void setWebViewInitStartTime(long starttime) {
        if (useX5WebView) {
            wdbWebView.setWebViewInitStartTime(starttime);
        } else {
            wdbSysWebView.setWebViewInitStartTime(starttime);
        }
    }

    public void setUrlInterceptor(UrlCheckInterceptor urlInterceptor) {
        this.mUrlCheckInterceptor = urlInterceptor;
        if (useX5WebView) {
            wdbWebView.setUrlInterceptor(mUrlCheckInterceptor);
        } else {
            wdbSysWebView.setUrlInterceptor(mUrlCheckInterceptor);
        }
    }

    public void setLayoutParams(ViewGroup.LayoutParams lp) {
        if (useX5WebView) {
            wdbWebView.setLayoutParams(lp);
        } else {
            wdbSysWebView.setLayoutParams(lp);
        }
    }

    public void setOverScrollMode(int mode) {
        if (useX5WebView) {
            wdbWebView.setOverScrollMode(mode);
        } else {
            wdbSysWebView.setOverScrollMode(mode);
        }
    }

    public View getWebView() {
        if (useX5WebView) {
            return wdbWebView;
        } else {
            return wdbSysWebView;
        }
    }

    /**
     * Returns the system field whatever the mode, and initWebView fills that field only in system
     * mode.
     */
    public SystemWebView getSystemWebView() {
        return wdbSysWebView;
    }

    public void reload() {
        if (useX5WebView) {
            wdbWebView.reload();
        } else {
            wdbSysWebView.reload();
        }
    }

    public String getLoadedUrl() {
        // The empty default is always overwritten, because both branches assign the chosen view's
        // value.
        String url = "";

        if (useX5WebView) {
            url = wdbWebView.getLoadedUrl();
        } else {
            url = wdbSysWebView.getLoadedUrl();
        }

        return url;
    }

    public String getUrl() {
        String url = "";
        if (useX5WebView) {
            url = wdbWebView.getUrl();
        } else {
            url = wdbSysWebView.getUrl();
        }
        return url;
    }

    public void clearCache() {
        // Unlike the other forwarders this checks for null, so it does nothing before initWebView.
        if (useX5WebView) {
            if (wdbWebView != null) {
                wdbWebView.clearCache(true);
            }
        } else {
            if (wdbSysWebView != null) {
                wdbSysWebView.clearCache(true);
            }
        }
    }

    public String loadUrlFromIntent(Intent intent) {
        String url = "";
        if (useX5WebView) {
            url = wdbWebView.loadUrlFromIntent(intent);
        } else {
            url = wdbSysWebView.loadUrlFromIntent(intent);
        }
        return url;
    }

    public void loadUrl(String url) {
        if (useX5WebView) {
            wdbWebView.loadUrl(url);
        } else {
            wdbSysWebView.loadUrl(url);
        }
    }

    public void postUrl(String url, byte[] data) {
        if (useX5WebView) {
            wdbWebView.postUrl(url, data);
        } else {
            wdbSysWebView.postUrl(url, data);
        }
    }

    public void goBack() {
        if (useX5WebView) {
            wdbWebView.goBack();
        } else {
            wdbSysWebView.goBack();
        }
    }

    public boolean canGoBack() {
        boolean result = false;
        if (useX5WebView) {
            result = wdbWebView.canGoBack();
        } else {
            result = wdbSysWebView.canGoBack();
        }
        return result;
    }

    public void scrollTo(int x, int y) {
        if (useX5WebView) {
            wdbWebView.scrollTo(x, y);
        } else {
            wdbSysWebView.scrollTo(x, y);
        }
    }

    public void setBlankPageMonitor(WDWebView.ExceptionsMonitor blankPageMonitor) {
        if (useX5WebView) {
            wdbWebView.setBlankPageMonitor(blankPageMonitor);
        } else {
            wdbSysWebView.setBlankPageMonitor(blankPageMonitor);
        }
    }

    /**
     * 分享详情页需要在UA中加入
     * MicroMessenger/8.0.10.1960(0x28000A3D)
     */
    public void onLoadUrl(String url) {
        // Only URLs containing a fixed share-details fragment change the user agent; a null URL is
        // ignored.
        if (url != null && url.contains("h5cf.imoreme.com/share_details")) {
            handleMMUserAgent();
        }
    }

    private void handleMMUserAgent() {
        if (useX5WebView) {
            String ua = wdbWebView.getSettings().getUserAgentString();
            // The contains check appends the token only once across repeated loads, and the change
            // stays in the settings for later pages.
            if (ua.contains("MicroMessenger")) {
                return;
            }
            ua = ua + " MicroMessenger/8.0.10.1960(0x28000A3D)";
            wdbWebView.getSettings().setUserAgentString(ua);
            Log.e("WDWebView-ua", wdbWebView.getSettings().getUserAgentString());
        } else {
            String ua = wdbSysWebView.getSettings().getUserAgentString();
            if (ua.contains("MicroMessenger")) {
                return;
            }
            ua = ua + " MicroMessenger/8.0.10.1960(0x28000A3D)";
            wdbSysWebView.getSettings().setUserAgentString(ua);
            Log.e("WDWebView-ua", wdbSysWebView.getSettings().getUserAgentString());
        }
    }
}
