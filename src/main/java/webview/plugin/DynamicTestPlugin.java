/*
 * Bridge plugin in module WDJSBridge that forwards calls to handlers registered with
 * DynamicPluginManager. identifiers() lists the fixed name dynamicCallTest plus whatever dynamic
 * identifiers the manager holds at that moment. handle() passes the params, as a JSON string, to
 * every handler registered for the identifier and then answers the bridge callback.
 */
package webview.plugin;

import android.text.TextUtils;

import com.jalnelix.android.wdb.webview.plugin.DynamicPluginManager;
import com.jalnelix.android.wdb.webview.plugin.ICallbackBridgeHandler;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@JSBridgeInject
public class DynamicTestPlugin implements IPlugin {
    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("dynamicCallTest");
        List<String> dynamicIdentifiers = DynamicPluginManager.getInstance().getDynamicIdentifyList();
        if(!dynamicIdentifiers.isEmpty()){
            identifiers.addAll(dynamicIdentifiers);
        }
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject params, ICallback callback) {
        List<ICallbackBridgeHandler> handlerList = DynamicPluginManager.getInstance().getHandlerList(identifier);
        // The handler lookup comes before the params check, so an identifier with no handlers
        // fails with the lost-handler message even when params are null.
        if(handlerList==null || handlerList.size()==0){
            callback.onFail("native registered handler is lost!");
            return;
        }
        JSONObject result = new JSONObject();
        boolean success = false;
        if (params == null) {
            callback.onFail("fail param is null");
            return;
        }
        String requestParam = params.toString();

        if (!TextUtils.isEmpty(requestParam)) {
            try {
                // Handlers run in list order; if one throws, the later ones are skipped, the
                // earlier ones have already run, and the caller gets onFail.
                for(ICallbackBridgeHandler handler : handlerList){
                    handler.callback(identifier, requestParam);
                }
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (success) {
            // The success payload is always an empty JSONObject; nothing from the handlers is
            // passed back.
            callback.onSuccess(result);
        } else {
            callback.onFail("fail error happened!");
        }


    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
