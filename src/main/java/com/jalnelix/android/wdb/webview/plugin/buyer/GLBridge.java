/*
 * Lets web pages open native shop and goods detail screens. Each action reads one id from the
 * payload and builds an internal route URI with it. It then navigates from the hosting activity
 * and reports success or failure to the JS callback.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.content.Context;
import android.text.TextUtils;

import com.fenvolin.nav.Nav;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Export
public class GLBridge extends AbsPlugin {

    public GLBridge(Context context) {
        super(context);
    }

    @Override
    public String module() {
        return "GLBridge";
    }

    @Override
    public List<String> identifiers() {
        List<String> ids = new ArrayList<>();
        ids.add("callShopDetailPage");
        ids.add("callGoodDetailPage");
        return ids;
    }

    @Override
    public void handle(String action, JSONObject data, ICallback callback) {
        // The two action checks are independent ifs, so an action that matches neither gets no
        // callback at all.
        if ("callShopDetailPage".equals(action)) {
            // optString returns an empty string for a missing key, so absent and blank ids both
            // take the failure branch.
            String shopId = data.optString("shopId");
            if (!TextUtils.isEmpty(shopId)) {
                Nav.from(getActivity()).toUri("http://wdb/shop_detail?shopId=" + shopId);
                callback.onSuccess(null);
            }else{
                callback.onFail("cann't get shopId");
            }
        }

        if ("callGoodDetailPage".equals(action)) {
            String itemId = data.optString("itemId");
            if (!TextUtils.isEmpty(itemId)) {
                Nav.from(getActivity()).toUri("http://wdb/goods_detail?itemId=" + itemId);
                callback.onSuccess(null);
            }
            else{
                callback.onFail("cann't get itemId");
            }
        }
    }

}
