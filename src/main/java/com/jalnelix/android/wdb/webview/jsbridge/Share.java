/*
 * Handles showOption by passing the page's params to the WebView's load listener, which is
 * supplied at construction along with the WebView. Work happens only when the WebView is a
 * WDBWebView. In that case params go to the listener's showOption, and then shareInfoGotCallback
 * is called. The page gets onSuccess with result 0 only if both return normally; otherwise it gets
 * onFail.
 */
package com.jalnelix.android.wdb.webview.jsbridge;

import com.jalnelix.android.wdb.webview.WDBWebView;
import com.jalnelix.android.wdb.webview.impl.WDBLoadListener;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;
import com.qualator.lib.webview.WDWebView;
import com.qualator.lib.webview.external.listener.ILoadListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Export
public class Share implements IPlugin {

    // 外部WebView
    private WDWebView mWebView;
    // WebView加载完成监听器
    private ILoadListener mLoadListener;

    public Share(WDWebView webView, ILoadListener loadListener) {
        mWebView = webView;
        mLoadListener = loadListener;
    }

    /**
     * 插件名称
     */
    @Override
    public String module() {
        return "Share";
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("showOption");

        return identifiers;
    }

    /**
     * params是插件方法的参数对象，callback是插件方法执行结果的回调接口
     */
    @Override
    public void handle(String identifier, JSONObject params, ICallback callback) {
        JSONObject json = new JSONObject();
        boolean success = false;
        if (mWebView instanceof WDBWebView) {
            try {
                ((WDBLoadListener) mLoadListener).showOption(params);
                if (mLoadListener instanceof WDBLoadListener)
                ((WDBLoadListener) mLoadListener).shareInfoGotCallback();
                success = true;
                json.putOpt("result", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Overwrites the value put above with 0 or 1, though the JSON itself is sent only on
            // success.
            json.putOpt("result", success ? 0 : 1);
            // The reply depends only on success, which is set once showOption and the listener call
            // return without throwing.
            if (success)
                callback.onSuccess(json);
            else
                callback.onFail("ERROR");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
