/*
 * Bridge plugin in module orderDetail that answers the single identifier refreshPage by posting
 * the order_period_refresh message through WDMessager.
 */
package webview.orderdetail;

import android.content.Context;

import com.jalnelix.android.messager.WDMessager;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@JSBridgeInject
public class OrderDetailPlugin extends AbsPlugin {
    public OrderDetailPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("refreshPage");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject params, ICallback callback) {

        // This post is the only effect of a call: params are not read and nothing is sent through
        // the callback.
        WDMessager.getInstance().post("order_period_refresh");
    }

    @Override
    public String module() {
        return "orderDetail";
    }
}
