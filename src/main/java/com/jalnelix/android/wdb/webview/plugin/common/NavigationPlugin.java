/*
 * Handles page-navigation requests from web content for module "WDJSBridge": handle sends each
 * action listed by identifiers to a private method, which answers through the given ICallback.
 * Going back prefers the web loader's own history, then a go-back listener held by the bridge,
 * then finishing the hosting Activity through finishActivity. The bridge also supplies the
 * title-change listener and the intercept callback manager. configContainer acts only when the
 * context is a WebViewActivity. Several paths return without calling the callback, so a request
 * may get no reply at all.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvolin.Globals;
import com.fenvolin.compat.BaseApplication;
import com.fenvolin.nav.Nav;
import com.jalnelix.android.wdb.webview.WDBJSBridge;
import com.jalnelix.android.wdb.webview.WebViewActivity;
import com.jalnelix.android.wdb.webview.cache.InterceptCallbackManager;
import com.jalnelix.android.wdb.webview.interfaces.IWebLoader;
import com.jalnelix.android.wdb.webview.util.CommonUtils;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NavigationPlugin extends AbsPlugin {


    /**
     * Both are set once by the constructor and never reassigned; goBack and webPageBack return
     * early when webLoader is null.
     */
    private IWebLoader webLoader;
    private WDBJSBridge bridge;

    public NavigationPlugin(Context context, IWebLoader webLoader, WDBJSBridge bridge) {
        super(context);
        this.webLoader = webLoader;
        this.bridge = bridge;
    }

    @Override
    public List<String> identifiers() {
        // These names must match the strings compared in handle, or a request is either never
        // routed here or routed and ignored.
        List<String> methods = new ArrayList<>();
        methods.add("goBack");
        methods.add("popWebView");
        methods.add("setPageTitle");
        methods.add("webPageBack");
        methods.add("popOpenPage");
        methods.add("configContainer");
        return methods;
    }

    @Override
    public void handle(String action, JSONObject jsonObject, ICallback callback) {
        // An action that matches no branch falls through and no callback is invoked.
        if ("goBack".equals(action)) {
            goBack(jsonObject, callback);
        } else if ("popWebView".equals(action)) {
            popWebView(jsonObject, callback);
        } else if ("setPageTitle".equals(action)) {
            setPageTitle(jsonObject, callback);
        } else if ("webPageBack".equals(action)) {
            webPageBack(jsonObject, callback);
        } else if ("popOpenPage".equals(action)) {
            popOpenPage(jsonObject, callback);
        } else if ("configContainer".equals(action)) {
            configContainer(jsonObject, callback);
        }
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    /**
     * 如果webview有历史记录，则使用webview历史记录回退，
     * 否则如有返回回调，则使用返回回调，否则实现activity回退
     */
    private void goBack(JSONObject jsonObject, ICallback callback) {
        JSONObject result = new JSONObject();
        boolean success = false;
        String msg = "Cannot go back,just finish the page";

        // With no loader the method returns before any callback, so the caller never hears back.
        if (webLoader == null) {
            return;
        }

        // Web history wins first: if the loaded page can step back, only the WebView moves and the
        // Activity stays open.
        if (webLoader.canGoBack()) {
            webLoader.goBack();
            success = true;
            msg = "success";
        } else {
            // With no history, a registered listener decides through toFinish and its boolean
            // becomes the result; only when no listener is registered is the page finished
            // directly.
            if (bridge.getmGoBackListener() != null) {
                success = bridge.getmGoBackListener().toFinish();
            } else {
                success = finishActivity(getContext());
            }

            if (!success) {
                msg = "Cannot go back,and not support finish page";
            }
        }

        if (success) {
            callback.onSuccess(result);
        } else {
            callback.onFail(msg);
        }
    }

    private void popWebView(JSONObject jsonObject, ICallback callback) {
        JSONObject result = new JSONObject();
        // Closes the hosting page regardless of web history; it fails only when finishActivity
        // finds neither an Activity context nor a BaseApplication.
        boolean success = finishActivity(getContext());

        String msg = "Not support";
        if (success) {
            msg = "success";
        }
        if (success) {
            callback.onSuccess(result);
        } else {
            callback.onFail(msg);
        }
    }


    /**
     * 设置webview title
     */
    private void setPageTitle(JSONObject jsonObject, ICallback callback) {
        JSONObject result = new JSONObject();
        boolean rs = false;
        String msg = "title is null or param invalid!";
        try {
            // The whole payload goes to the listener unchanged, so the listener decides which keys
            // hold the title; with no listener rs stays false and the call fails with the default
            // message.
            if (bridge != null && bridge.getTitleChangeListener() != null) {
                rs = bridge.getTitleChangeListener().onTitleChange(jsonObject);
                if (rs) {
                    msg = "";
                }
            }

            // The "result" flag reaches the page only on success, because onFail sends just the
            // message.
            result.putOpt("result", rs);
            if (rs) {
                callback.onSuccess(result);
            } else {
                callback.onFail(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 按当前url把回调注册到拦截回调管理器
     */
    private void webPageBack(JSONObject jsonObject, ICallback callback) {
        // The current URL is the registration key, so without a loader or URL the request fails
        // with an empty message.
        if (webLoader == null || TextUtils.isEmpty(webLoader.getUrl())) {
            callback.onFail("");
            return;
        }
        if (bridge == null) {
            return;
        }
        InterceptCallbackManager callbackManager = bridge.getInterceptCallbackManager();
        if (callbackManager == null) {
            return;
        }
        // The callback is not answered here; it is stored under the current URL for the intercept
        // callback manager to use later.
        callbackManager.put(webLoader.getUrl(), callback);
    }


    private void popOpenPage(JSONObject jsonObject, ICallback callback) {
        try {
            // "page" is the target URI and "params" is an optional object turned into Bundle
            // extras. The current page is finished only when Nav reports the jump succeeded, and
            // no callback is ever invoked.
            String url = jsonObject.optString("page");
            Bundle bundle = CommonUtils.parseJSONObjToBundle(jsonObject.optJSONObject("params"));
            boolean rs = Nav.from(getContext()).withExtras(bundle).toUri(url);
            if (rs) {
                finishActivity(getContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void configContainer(JSONObject jsonObject, ICallback callback) {
        try {
            // Both setters cast getContext() to WebViewActivity, and this check guards those
            // casts. Each setter may call onSuccess on its own, so a payload with both keys yields
            // two success calls and one with neither yields none.
            if (getContext() instanceof WebViewActivity) {
                setHeaderRefresh(jsonObject, callback);
                setCloseButton(jsonObject, callback);
            } else {
                callback.onFail("param not support");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setHeaderRefresh(JSONObject jsonObject, ICallback callback) {
        // -1 means the key is absent and nothing happens; 1 disables header refresh and any other
        // value, such as 0, enables it.
        int disableHeaderRefresh = jsonObject.optInt("disableHeaderRefresh", -1);
        if (disableHeaderRefresh == -1) {
            //no operation
            return;
        }
        if (disableHeaderRefresh == 1) {
            ((WebViewActivity) getContext()).refreshDisable();
        } else {
            ((WebViewActivity) getContext()).refreshEnable();
        }
        JSONObject responseJsonObject = new JSONObject();
        callback.onSuccess(responseJsonObject);
    }

    private void setCloseButton(JSONObject jsonObject, ICallback callback) {
        // Only 1 changes anything; there is no enabling branch, so 0 reports success without
        // touching the button.
        int disableCloseBtn = jsonObject.optInt("disableCloseBtn", -1);
        if (disableCloseBtn == -1) {
            return;
        }
        if (disableCloseBtn == 1) {
            ((WebViewActivity) getContext()).disableCloseButton();
        }
        JSONObject responseJsonObject = new JSONObject();
        callback.onSuccess(responseJsonObject);
    }

    /**
     * Returns true once a finish is requested: on the context itself if it is an Activity,
     * otherwise on getTopicActivity of the application when that is a BaseApplication.
     */
    private static boolean finishActivity(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).finish();
            return true;
        } else {
            Application app = Globals.getApplication();
            if (app instanceof BaseApplication) {
                ((BaseApplication) app).getTopicActivity().finish();
                return true;
            }
        }

        return false;
    }

}
