/*
 * Opens ShopActivityShareWrapActivity for a share request from a page. Four string fields read
 * from params are put into a ShopActivityBean and handed over through a static setter, then the
 * activity is started from the plugin's activity. No callback is invoked, so the page receives no
 * result.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.content.Context;
import android.content.Intent;

import com.jalnelix.android.wdb.webview.bean.ShopActivityBean;
import com.jalnelix.android.wdb.webview.dialog.ShopActivityShareWrapActivity;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@JSBridgeInject
public class ShopActivitySharePlugin extends AbsPlugin {

    public ShopActivitySharePlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> list = new ArrayList<String>();
        list.add("callActivityShare");
        return list;
    }

    @Override
    public void handle(String action, JSONObject params, ICallback callback) {
        ShopActivityBean bean = new ShopActivityBean();
        // Fields are read in order. If a key is missing, JSONObject.get throws and the later
        // fields stay unset, but the bean is still passed on and the activity still starts.
        try {
            bean.bgImgUrl = params.get("bgImgUrl").toString();
            bean.shopLogo = params.get("shopLogo").toString();
            bean.shopName = params.get("shopName").toString();
            bean.shopUrl = params.get("shopUrl").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The Intent carries no extras, so the bean reaches the activity only through this static
        // setter, which runs before the start.
        ShopActivityShareWrapActivity.setShopActivityBean(bean);
        Intent intent = new Intent(getActivity(), ShopActivityShareWrapActivity.class);
        getActivity().startActivity(intent);
    }

    @Override
    public String module() {
        return "ShopActivityShare";
    }
}
