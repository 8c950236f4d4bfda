/*
 * Lets the page write and read an integer recommend state held by RecommendStateManager's
 * singleton. A write takes "status" (default 0) and answers with an empty object. A read answers
 * with {"status": value}.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.content.Context;
import android.util.Log;

import com.jalnelix.android.wdb.webview.util.RecommendStateManager;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@JSBridgeInject
public class RecommendStatePlugin extends AbsPlugin {

    public RecommendStatePlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("writeRecommendState");
        identifiers.add("readRecommendState");
        return identifiers;
    }

    @Override
    public void handle(final String identifier, final JSONObject jsonObject, final ICallback callback) {
        if ("writeRecommendState".equals(identifier)) {
            // Null params on a write return with no callback.
            if (jsonObject == null) {
                return;
            }
            int status = jsonObject.optInt("status", 0);
            RecommendStateManager.getInstance().updateRecommendState(status);
            try {
                // Exceptions thrown by the callback are caught and only printed, so the state
                // update above still stands.
                callback.onSuccess(new JSONObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("RecommendStatePlugin", "handle: " + "writeRecommendState" + "status" + status);
        } else if ("readRecommendState".equals(identifier)) {
            try {
                JSONObject object = new JSONObject();
                object.put("status", RecommendStateManager.getInstance().readRecommendState());
                callback.onSuccess(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reads the state a second time just for the log. A change made between the two reads
            // would make the log differ from the answer sent.
            Log.d("RecommendStatePlugin", "handle: " + "readRecommendState" + "status" + RecommendStateManager.getInstance().readRecommendState());
        }
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
