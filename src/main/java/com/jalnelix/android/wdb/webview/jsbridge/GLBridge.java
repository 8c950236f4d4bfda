/*
 * Exposes two bridge calls that open native shop or goods detail pages from a web page. Each call
 * reads an id from the JSON params, appends it to a route URI and navigates from the current
 * activity with Nav. It replies success with no data, or fails when the id is missing or empty.
 */
package com.jalnelix.android.wdb.webview.jsbridge;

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
        List<String> identifiers = new ArrayList<>();
        identifiers.add("callShopDetailPage");
        identifiers.add("callGoodDetailPage");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject params, ICallback callback) {
        if("callShopDetailPage".equals(identifier)){
            String shopId =  params.optString("shopId");
            // optString gives an empty string for an absent key, so a missing shopId fails here
            // instead of navigating.
            if(!TextUtils.isEmpty(shopId)){
                Nav.from(getActivity()).toUri("http://wdb/shop_detail?shopId=" + shopId);
                callback.onSuccess(null);
            }else {
                callback.onFail("cann't get shopId");
            }

        }
        // This is not an else-if, but the identifiers differ, so at most one branch runs. Any
        // other identifier gets no callback.
        if("callGoodDetailPage".equals(identifier)){
            String itemId =  params.optString("itemId");
            if(!TextUtils.isEmpty(itemId)){
                Nav.from(getActivity()).toUri("http://wdb/goods_detail?itemId=" + itemId);
                callback.onSuccess(null);
            }else {
                callback.onFail("cann't get itemId");
            }

        }
    }
}
