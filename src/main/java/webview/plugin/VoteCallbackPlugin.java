/*
 * Handles createVoteCallback by rebroadcasting it inside the app. The identifier and the params,
 * as a JSON string, go into an Intent sent through LocalBroadcastManager on the application
 * context, and the bridge callback then gets an empty object.
 */
package webview.plugin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@JSBridgeInject
public class VoteCallbackPlugin extends AbsPlugin {
    public VoteCallbackPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("createVoteCallback");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject params, ICallback callback) {
        JSONObject result = new JSONObject();
        boolean success = false;
        if (params == null) {
            callback.onFail("fail");
            return;
        }
        String requestParam = params.toString();
        if (!TextUtils.isEmpty(requestParam)) {
            try {
                Intent callbackIntent = new Intent();
                callbackIntent.putExtra("identifier", identifier);
                callbackIntent.putExtra("data", requestParam);
                // Receivers must register for this action with LocalBroadcastManager; receivers
                // registered only with the system do not see local broadcasts.
                callbackIntent.setAction("com.fenvolin.action.H5_CALLBACK_ACTION");
                callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(AppUtil.getAppContext()).sendBroadcast(callbackIntent);
                // LocalBroadcastManager delivers later on the main thread, so success only means
                // the broadcast was queued. It is reported even when no receiver matches.
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (success) {
            callback.onSuccess(result);
        } else {
            callback.onFail("fail");
        }

    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
