/*
 * Bridges the page's "showOption" call, under module "Share", to the load listener given at
 * construction. When that listener is a WDBLoadListener, it gets the call's JSON through
 * showOption and then shareInfoGotCallback. The reply is {"result": 0}, or -1 when either listener
 * call throws.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import com.jalnelix.android.wdb.webview.impl.WDBLoadListener;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;
import com.qualator.lib.webview.external.listener.ILoadListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Export
public class Share implements IPlugin {

    private ILoadListener mLoadListener;

    public Share(ILoadListener loadListener) {
        this.mLoadListener = loadListener;
    }

    @Override
    public List<String> identifiers() {
        List<String> identifier = new ArrayList<String>();
        identifier.add("showOption");
        return identifier;
    }

    @Override
    public String module() {
        return "Share";
    }

    @Override
    public void handle(String s, JSONObject jsonObject, ICallback callback) {
        JSONObject result = new JSONObject();
        // Starts true, so a listener that is not a WDBLoadListener, null included, still gets
        // result 0.
        boolean success = true;
        try {
            if (mLoadListener instanceof WDBLoadListener) {
                ((WDBLoadListener) mLoadListener).showOption(jsonObject);
                ((WDBLoadListener) mLoadListener).shareInfoGotCallback();
            }
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        try {
            // The result here is numeric, unlike the string codes of the other plugins. onFail
            // runs only if building or sending the reply throws.
            result.putOpt("result", success ? 0 : -1);
            callback.onSuccess(result);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFail(e.getMessage());
        }
    }
}
