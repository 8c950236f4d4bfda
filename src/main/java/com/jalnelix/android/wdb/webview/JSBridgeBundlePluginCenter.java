package com.jalnelix.android.wdb.webview;

import android.support.annotation.Keep;

import com.jalnelix.android.wdb.webview.plugin.WebViewPluginA;
import com.jalnelix.android.wdb.webview.plugin.WebViewPluginB;
import com.jalnelix.android.wdb.webview.plugin.buyer.LocationModule;
import com.jalnelix.android.wdb.webview.plugin.buyer.BuyerPluginA;
import com.jalnelix.android.wdb.webview.plugin.buyer.BuyerPluginB;
import com.jalnelix.android.wdb.webview.plugin.buyer.BuyerPluginC;
import com.jalnelix.android.wdb.webview.plugin.buyer.BuyerPluginD;
import com.jalnelix.android.wdb.webview.plugin.buyer.BuyerPluginE;
import com.jalnelix.android.wdb.webview.plugin.buyer.BuyerPluginF;
import com.jalnelix.android.wdb.webview.plugin.buyer.BuyerPluginG;
import com.jalnelix.android.wdb.webview.plugin.buyer.BuyerPluginH;
import com.jalnelix.android.wdb.webview.plugin.buyer.BuyerPluginI;
import com.jalnelix.android.wdb.webview.plugin.buyer.BuyerPluginJ;
import com.jalnelix.android.wdb.webview.plugin.buyer.BuyerPluginK;
import com.jalnelix.android.wdb.webview.plugin.buyer.BuyerPluginL;
import com.jalnelix.android.wdb.webview.plugin.buyer.BuyerPluginM;
import com.jalnelix.android.wdb.webview.plugin.buyer.BuyerPluginN;
import com.jalnelix.android.wdb.webview.plugin.buyer.BuyerPluginO;
import com.jalnelix.android.wdb.webview.plugin.buyer.BuyerPluginP;
import com.jalnelix.android.wdb.webview.plugin.buyer.pay.BuyerPayPlugin;
import com.jalnelix.android.wdb.webview.plugin.common.LocationPlugin;
import com.jalnelix.android.wdb.webview.plugin.common.CommonPluginA;
import com.jalnelix.android.wdb.webview.plugin.common.CommonPluginB;
import com.jalnelix.android.wdb.webview.plugin.common.CommonPluginC;
import com.jalnelix.android.wdb.webview.plugin.common.CommonPluginD;
import com.jalnelix.android.wdb.webview.plugin.common.CommonPluginE;
import com.jalnelix.android.wdb.webview.plugin.common.CommonPluginF;
import com.jalnelix.android.wdb.webview.plugin.common.CommonPluginG;
import com.jalnelix.android.wdb.webview.plugin.common.CommonPluginH;
import com.jalnelix.android.wdb.webview.plugin.common.CommonPluginI;
import com.jalnelix.android.wdb.webview.plugin.common.CommonPluginJ;
import com.jalnelix.android.wdb.webview.plugin.common.CommonPluginK;
import com.qualator.lib.wdjsbridge.collect.CollectInfo;

import java.util.ArrayList;
import java.util.List;

import webview.bridge.WebviewDPluginA;
import webview.bridge.WebviewDPluginB;
import webview.extension.WebviewEPluginA;
import webview.module.WebviewCPluginA;

@Keep
public class JSBridgeBundlePluginCenter {

    private static final List PLUGINS = new ArrayList();

    static {
        put(CollectInfo.create(BuyerPluginN.class));
        put(CollectInfo.create(CommonPluginK.class));
        put(CollectInfo.create(CommonPluginG.class));
        put(CollectInfo.create(CommonPluginF.class));
        put(CollectInfo.create(CommonPluginH.class));
        put(CollectInfo.create(CommonPluginA.class));
        put(CollectInfo.create(CommonPluginJ.class));
        put(CollectInfo.create(CommonPluginB.class));
        put(CollectInfo.create(CommonPluginE.class));
        put(CollectInfo.create(CommonPluginD.class));
        put(CollectInfo.create(LocationPlugin.class));
        put(CollectInfo.create(CommonPluginC.class));
        put(CollectInfo.create(CommonPluginI.class));
        put(CollectInfo.create(WebViewPluginA.class));
        put(CollectInfo.create(WebviewDPluginB.class));
        put(CollectInfo.create(WebviewDPluginA.class));
        put(CollectInfo.create(WebviewEPluginA.class));
        put(CollectInfo.create(WebViewPluginB.class));
        put(CollectInfo.create(BuyerPluginJ.class));
        put(CollectInfo.create(LocationModule.class));
        put(CollectInfo.create(BuyerPluginI.class));
        put(CollectInfo.create(WebviewCPluginA.class));
        put(CollectInfo.create(BuyerPluginE.class));
        put(CollectInfo.create(BuyerPluginM.class));
        put(CollectInfo.create(BuyerPluginA.class));
        put(CollectInfo.create(BuyerPluginG.class));
        put(CollectInfo.create(BuyerPluginK.class));
        put(CollectInfo.create(BuyerPluginC.class));
        put(CollectInfo.create(BuyerPayPlugin.class));
        put(CollectInfo.create(BuyerPluginB.class));
        put(CollectInfo.create(BuyerPluginF.class));
        put(CollectInfo.create(BuyerPluginD.class));
        put(CollectInfo.create(BuyerPluginH.class));
        put(CollectInfo.create(BuyerPluginP.class));
        put(CollectInfo.create(BuyerPluginO.class));
        put(CollectInfo.create(BuyerPluginL.class));
    }

    public static List get() {
        return PLUGINS;
    }

    public static void put(CollectInfo collectInfo) {
        PLUGINS.add(collectInfo);
    }

}
