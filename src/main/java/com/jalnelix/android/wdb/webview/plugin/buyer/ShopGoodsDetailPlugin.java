/*
 * Opens native shop or goods detail pages from the web page. It builds a route URL from "shopId"
 * or "itemId" and navigates with Nav from the current activity. After navigating it answers
 * onSuccess with null, and it answers onFail when the id is empty or missing.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.content.Context;
import android.text.TextUtils;

import com.fenvolin.nav.Nav;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * @file：ShopGoodsDetailPlugin.java
 * @desc：买家端店铺/商品详情跳转插件
 */
@JSBridgeInject
public class ShopGoodsDetailPlugin extends AbsPlugin {
    public ShopGoodsDetailPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> list = new ArrayList<>();
        list.add("callShopDetailPage");
        list.add("callGoodDetailPage");
        return list;
    }

    @Override
    public void handle(String jsName, JSONObject jsonObject, ICallback callback) {
        // Null params make the optString call below throw a NullPointerException.
        if ("callShopDetailPage".equals(jsName)) {
            String shopId = jsonObject.optString("shopId");
            if (!TextUtils.isEmpty(shopId)) {
                Nav.from(getActivity()).toUri("http://wdb/shop_detail?shopId=" + shopId);
                callback.onSuccess(null);
            } else {
                callback.onFail("cann't get shopId");
            }
        }
        // A separate if rather than else-if. The two names differ, so only one branch runs per
        // call, and an unknown name gets no callback.
        if ("callGoodDetailPage".equals(jsName)) {
            String itemId = jsonObject.optString("itemId");
            if (!TextUtils.isEmpty(itemId)) {
                Nav.from(getActivity()).toUri("http://wdb/goods_detail?itemId=" + itemId);
                callback.onSuccess(null);
            } else {
                callback.onFail("cann't get itemId");
            }
        }
    }

    @Override
    public String module() {
        // Uses a different module name from the other plugins in this package, so pages must call
        // these actions under "GLBridge".
        return "GLBridge";
    }

}
