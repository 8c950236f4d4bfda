/*
 * Bridges the callActivityShare web call to a native share screen. It copies the shop's background
 * image, logo, name and URL from the payload into a ShopActivityBean. The bean is handed over
 * through a static setter on ShopActivityShareWrapActivity, and then that activity is started from
 * the hosting activity.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.content.Context;
import android.content.Intent;

import com.jalnelix.android.wdb.webview.bean.ShopActivityBean;
import com.jalnelix.android.wdb.webview.dialog.ShopActivityShareWrapActivity;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Export
public class ShopActivityModule extends AbsPlugin {
    public ShopActivityModule(Context context) {
        super(context);

    }

    @Override
    public String module() {
        return "ShopActivityShare";
    }

    @Override
    public List<String> identifiers() {
        List<String> methodName = new ArrayList<>();
        methodName.add("callActivityShare");
        return methodName;
    }

    @Override
    public void handle(String action, JSONObject data, ICallback call) {
        ShopActivityBean shopActivityBean = new ShopActivityBean();
        try {
            // The four reads share one try, so the first missing key throws and skips every
            // assignment after it. The screen is still launched, with a partly filled bean.
            shopActivityBean.bgImgUrl = data.get("bgImgUrl").toString();
            shopActivityBean.shopLogo = data.get("shopLogo").toString();
            shopActivityBean.shopName = data.get("shopName").toString();
            shopActivityBean.shopUrl = data.get("shopUrl").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ShopActivityShareWrapActivity.setShopActivityBean(shopActivityBean);
        Intent intent = new Intent(getActivity(), ShopActivityShareWrapActivity.class);
        getActivity().startActivity(intent);

    }


}
