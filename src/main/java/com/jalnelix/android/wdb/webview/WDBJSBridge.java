/*
 * Wraps a JSBridge core for one web page host, which may be a WDWebView, a SystemWebView or a bare
 * Context. Each constructor wraps the view in an IWebLoader adapter, and buildJSBridge creates the
 * core. buildJSBridge also installs a trace hook that turns each bridge call into an analytics
 * event, and a security check that reads the domain whitelist from remote config. handle, callH5
 * and callPlugin first set mCallerString, which the trace hook adds to its events, and then
 * delegate to the core. A null view leaves both core and loader null, so every delegating method
 * then does nothing. A Context-built bridge has no loader, so callH5 does nothing there.
 */
package com.jalnelix.android.wdb.webview;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.fenvolin.qualator.buyer.appconfig.ConfigUtil;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;
import com.jalnelix.android.wdb.webview.cache.InterceptCallbackManager;
import com.jalnelix.android.wdb.webview.interfaces.IGoBackListener;
import com.jalnelix.android.wdb.webview.interfaces.INativeLogin;
import com.jalnelix.android.wdb.webview.interfaces.ITitleChangeListener;
import com.jalnelix.android.wdb.webview.interfaces.IWebLoader;
import com.jalnelix.android.wdb.webview.util.CommonUtils;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.wdjsbridge.core.JSBridge;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;
import com.qualator.lib.wdjsbridge.security.ISecurityCheck;
import com.qualator.lib.wdjsbridge.trace.ITrace;
import com.qualator.lib.webview.WDWebView;
import com.qualator.lib.webview.system.SystemWebView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Export
public class WDBJSBridge {

    /**
     * Shared across calls, so the trace hook tags events with whichever of handle, callH5 or
     * callPlugin ran most recently.
     */
    private String mCallerString = "";
    private JSBridge mJSBridgeCore;
    private String mWeixinIdString;
    /**
     * Null when the bridge was built from a Context or from a null view; callH5 needs it and skips
     * otherwise.
     */
    private IWebLoader mLoader;

    /**
     * Temporarily listener for login.
     * <p/>
     * 临时处理Login输出。
     */
    private INativeLogin mLoginHandler;

    private ITitleChangeListener mTitleChangeListener;
    private IGoBackListener mGoBackListener;
    private InterceptCallbackManager interceptorCallbackManager;

    private WDBJSBridge(WDWebView webView) {
        // With a null view neither loader nor core is created.
        if (webView != null) {
            mLoader = new JSBridgeWebLoader(webView);
            buildJSBridge(webView.getContext());
        } else {
            CommonUtils.getLogger().e("JSBridge Core init failed! WebView is null!");
        }
    }

    private WDBJSBridge(SystemWebView webView) {
        if (webView != null) {
            mLoader = new SystemJSBridgeWebLoader(webView);
            buildJSBridge(webView.getContext());
        } else {
            CommonUtils.getLogger().e("JSBridge Core init failed! WebView is null!");
        }
    }

    private WDBJSBridge(Context context) {
        buildJSBridge(context);
    }

    private void buildJSBridge(Context context) {
        mJSBridgeCore = JSBridge.create(context);
        //JS调用跟踪
        mJSBridgeCore.setTrace(new ITrace() {
            @Override
            public void trace(Map<String, String> data) {
                // Invoked by the core with a map carrying event, param and result entries.
                if (data == null) return;

                String event = data.get("event");
                String param = data.get("param");
                // A param that contains "base64" and is longer than 10,000 characters is replaced
                // in both the local value and the map. For example, a 12,000-character data URL
                // param becomes "a base64 url".
                if (!TextUtils.isEmpty(param) && param.contains("base64") && param.length() > 10 * 1000) {
                    Log.e("base64_url", "too large");
                    param = "a base64 url";
                    data.put("param", param);
                }
                String result;
                try {
                    // param must be JSON object text. The "a base64 url" replacement is not, so a
                    // JSONException is caught and no event is tracked for that call.
                    JSONObject jsonObject = new JSONObject(param);
                    jsonObject.put("event", event);
                    result = data.get("result");
                    if (!TextUtils.isEmpty(result)) {
                        // result, when present, must also be JSON object text, or the whole event
                        // is dropped by the catch.
                        jsonObject.put("result", new JSONObject(result));
                    }
                    // For calls with this identifier, the payload is replaced by an empty object,
                    // so only the event name and caller are reported.
                    if ("UNISDKPayService".equals(jsonObject.optString("identifier", ""))) {
                        jsonObject = new JSONObject();
                    }
                    // arg1 is the bridge event name, arg2 is the current caller label, and args
                    // carries the merged param and result JSON.
                    UTEventInfo info = UTEventInfo.newBuilder().setArg1(event).setArg2(mCallerString).setEventId(3116).setArgs(jsonObject).build();
                    WDUT.trackEvent(info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //设置安全处理器
        mJSBridgeCore.setSecurityCheck(new ISecurityCheck() {
            @Override
            public Pair<Boolean, String> getWhiteDomainConfig() {
                // When the remote config or its keys are missing, the whitelist check stays on and
                // the pattern is empty.
                Boolean enableWhiteCheck = true;
                JSONObject config = ConfigUtil.getConfig("kWDBJSBridgeConfig");
                String whiteListURLPattern = "";
                if (config != null) {
                    enableWhiteCheck = config.optBoolean("enableWhiteListControl", true);
                    whiteListURLPattern = config.optString("whiteListURLPattern", "");
                }
                return new Pair<Boolean, String>(enableWhiteCheck, whiteListURLPattern);
            }
        });

        CommonUtils.getLogger().e("JSBridge Core init success");
    }

    /**
     * 通过定制的与当前版本适配的webview构造
     */
    public static WDBJSBridge create(WDWebView webView) {
        return new WDBJSBridge(webView);
    }

    public static WDBJSBridge create(SystemWebView webView) {
        return new WDBJSBridge(webView);
    }


    /**
     * 通过context构造JsbridgeCore；
     * 适用于native调用，如果需要传输数据给h5则无法返回数据。因为没有传递webview。
     */
    public static WDBJSBridge create(Context context) {
        // No loader is created here, so callH5 does nothing on this bridge, though callPlugin and
        // handle still reach the core.
        return new WDBJSBridge(context);
    }

    public JSBridge getJSBridgeCore() {
        // Null when the bridge was built with a null view.
        return mJSBridgeCore;
    }

    /**
     * 登录回调。
     */
    @Deprecated
    public WDBJSBridge setLoginHandler(INativeLogin loginHandler) {
        mLoginHandler = loginHandler;
        return this;
    }

    @Deprecated
    public INativeLogin getLoginHandler() {
        return mLoginHandler;
    }

    /**
     * 标题修改回调
     */
    public WDBJSBridge setTitleChangeListener(ITitleChangeListener listener) {
        this.mTitleChangeListener = listener;
        return this;
    }

    public ITitleChangeListener getTitleChangeListener() {
        return mTitleChangeListener;
    }

    public IGoBackListener getmGoBackListener() {
        return mGoBackListener;
    }

    public void setmGoBackListener(IGoBackListener listener) {
        this.mGoBackListener = listener;
    }

    public WDBJSBridge setCallbackManager(InterceptCallbackManager interceptorCallbackManager) {
        this.interceptorCallbackManager = interceptorCallbackManager;
        return this;
    }

    public InterceptCallbackManager getInterceptCallbackManager() {
        return interceptorCallbackManager;
    }

    /**
     * 当前weixinNumber 设置
     */
    public WDBJSBridge setWeixinId(String weixinNumber) {
        mWeixinIdString = weixinNumber;
        return this;
    }

    public String getWeixinIdString() {
        return mWeixinIdString;
    }

    /**
     * 添加一个插件，
     * <p/>
     * Add a plugin to the JSBridge Core.
     */
    public WDBJSBridge addPlugin(IPlugin plugin) {
        // Returns this for chaining even when the core is missing and nothing was added.
        if (checkCoreNotNull()) {
            mJSBridgeCore.addPlugin(plugin);
        }
        return this;
    }

    /**
     * Remove a single plugin from the JSBridge Core.
     */
    public WDBJSBridge removePlugin(IPlugin plugin) {
        if (checkCoreNotNull()) {
            mJSBridgeCore.removePlugin(plugin);
        }
        return this;
    }

    /**
     * Remove all plugins in JSBridge Core
     */
    public WDBJSBridge removeAllPlugins() {
        if (checkCoreNotNull()) {
            mJSBridgeCore.removeAllPlugins();
        }
        return this;
    }

    /**
     * 需要托管给插件处理
     * <p/>
     * Dispatch result to the Core
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (checkCoreNotNull()) {
            // Passes activity results through to the core so a plugin that started an activity can
            // receive them.
            mJSBridgeCore.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * handleUrl dealing
     *
     * @param url
     */
    public void handle(String url, String originUrl, String... apiArray) {
        if (checkCoreNotNull()) {
            // The label becomes "callWebUrl:" followed by the handled URL and is read by the trace
            // hook.
            mCallerString = String.format("callWebUrl:%s", url);
            // The loader is passed along, possibly null for a Context-built bridge; apiArray is
            // passed through unchanged.
            mJSBridgeCore.handle(url, originUrl, mLoader, apiArray);
        }
    }

    /**
     * callback javascript
     *
     * @param eventName the eventName of javascript
     * @param data      the content of javascript
     */
    public void callH5(String eventName, JSONObject data, ICallback callback) {
        if (checkCoreNotNull()) {
            // Both the core and the loader are required, because the core answers the page through
            // the loader.
            if (mLoader != null) {
                mCallerString = "callH5";
                mJSBridgeCore.callH5(eventName, data, mLoader, callback);
            }
        }
    }

    /**
     * callback javascript
     *
     * @param eventName the eventName of javascript
     * @param data      the content of javascript
     */
    public void callH5(String eventName, String version, JSONObject data, ICallback callback) {
        if (checkCoreNotNull()) {
            if (mLoader != null) {
                mCallerString = "callH5";
                mJSBridgeCore.callH5(eventName, version, data, mLoader, callback);
            }
        }
    }

    /**
     * To call js plugin
     *
     * @param plugin
     * @param method
     */
    public void callPlugin(String plugin, String method, JSONObject params, ICallback callback) {

        if (checkCoreNotNull()) {
            mCallerString = "callPlugin";
            // No loader is passed, so this works on a Context-built bridge too.
            mJSBridgeCore.callPlugin(plugin, method, params, callback);
        }
    }

    public IWebLoader getLoader() {
        return mLoader;
    }

    private boolean checkCoreNotNull() {
        return mJSBridgeCore != null;
    }

    @Export
    public static class JSBridgeWebLoader implements IWebLoader {
        private final WDWebView mWebView;

        public JSBridgeWebLoader(WDWebView webView) {
            mWebView = webView;
        }

        @Override
        public boolean canGoBack() {
            return mWebView != null && mWebView.canGoBack();
        }

        @Override
        public void goBack() {
            if (mWebView != null) {
                mWebView.goBack();
            }
        }

        @Override
        public void loadUrl(String url) {
            if (mWebView != null) {
                mWebView.loadUrl(url);
            }
        }

        @Override
        public String getUrl() {
            if (mWebView != null) {
                return mWebView.getUrl();
            }
            return "";
        }
    }

    @Export
    public static class SystemJSBridgeWebLoader implements IWebLoader {
        private final SystemWebView mWebView;

        public SystemJSBridgeWebLoader(SystemWebView webView) {
            mWebView = webView;
        }

        @Override
        public boolean canGoBack() {
            return mWebView != null && mWebView.canGoBack();
        }

        @Override
        public void goBack() {
            if (mWebView != null) {
                mWebView.goBack();
            }
        }

        @Override
        public void loadUrl(String url) {
            if (mWebView != null) {
                mWebView.loadUrl(url);
            }
        }

        @Override
        public String getUrl() {
            if (mWebView != null) {
                return mWebView.getUrl();
            }
            return "";
        }
    }
}
