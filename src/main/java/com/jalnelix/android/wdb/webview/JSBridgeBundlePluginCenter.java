/*
 * Builds, once at class load, a single static list of CollectInfo entries, one for each JS bridge
 * plugin class the app exposes to its web pages. The static block fills the list through put, and
 * get hands that same list to whoever collects the plugins. Because the list is shared and never
 * replaced, anything added later with put is seen by every caller of get, including callers that
 * got the list earlier. Entries keep insertion order, so the block's order is the order a reader
 * of get sees them in.
 */
package com.jalnelix.android.wdb.webview;

import androidx.annotation.Keep;

import com.jalnelix.android.wdb.webview.plugin.DeviceInfoPlugin;
import com.jalnelix.android.wdb.webview.plugin.SubscribePlugin;
import com.jalnelix.android.wdb.webview.plugin.buyer.LocationModule;
import com.jalnelix.android.wdb.webview.plugin.buyer.ChannelPlugin;
import com.jalnelix.android.wdb.webview.plugin.buyer.ContactPlugin;
import com.jalnelix.android.wdb.webview.plugin.buyer.FeedStatePlugin;
import com.jalnelix.android.wdb.webview.plugin.buyer.FileDownloadPlugin;
import com.jalnelix.android.wdb.webview.plugin.buyer.ImageSharePlugin;
import com.jalnelix.android.wdb.webview.plugin.buyer.LocalPushPlugin;
import com.jalnelix.android.wdb.webview.plugin.buyer.LocationPermissionPlugin;
import com.jalnelix.android.wdb.webview.plugin.buyer.PermissionCheckPlugin;
import com.jalnelix.android.wdb.webview.plugin.buyer.PrePagePlugin;
import com.jalnelix.android.wdb.webview.plugin.buyer.PreviewImagesPlugin;
import com.jalnelix.android.wdb.webview.plugin.buyer.RecommendStatePlugin;
import com.jalnelix.android.wdb.webview.plugin.buyer.ScreenshotPlugin;
import com.jalnelix.android.wdb.webview.plugin.buyer.ShopActivitySharePlugin;
import com.jalnelix.android.wdb.webview.plugin.buyer.ShopGoodsDetailPlugin;
import com.jalnelix.android.wdb.webview.plugin.buyer.ThorRequestPlugin;
import com.jalnelix.android.wdb.webview.plugin.buyer.VideoPlayPlugin;
import com.jalnelix.android.wdb.webview.plugin.buyer.pay.PayPlugin;
import com.jalnelix.android.wdb.webview.plugin.common.LocationPlugin;
import com.jalnelix.android.wdb.webview.plugin.common.AppLaunchPlugin;
import com.jalnelix.android.wdb.webview.plugin.common.CalendarPlugin;
import com.jalnelix.android.wdb.webview.plugin.common.ClipboardPlugin;
import com.jalnelix.android.wdb.webview.plugin.common.CommentPlugin;
import com.jalnelix.android.wdb.webview.plugin.common.QrCodePlugin;
import com.jalnelix.android.wdb.webview.plugin.common.SaveImagePlugin;
import com.jalnelix.android.wdb.webview.plugin.common.SaveVideoPlugin;
import com.jalnelix.android.wdb.webview.plugin.common.SharePlugin;
import com.jalnelix.android.wdb.webview.plugin.common.StatusBarPlugin;
import com.jalnelix.android.wdb.webview.plugin.common.UserIdPlugin;
import com.qualator.lib.wdjsbridge.collect.CollectInfo;

import java.util.ArrayList;
import java.util.List;

import webview.plugin.DynamicTestPlugin;
import webview.plugin.VoteCallbackPlugin;
import webview.track.WDUTCommitPlugin;
import webview.orderdetail.OrderDetailPlugin;

/**
 * The androidx Keep annotation tells code shrinkers to retain this class, so it survives even
 * though nothing in this file references it by name.
 */
@Keep
public class JSBridgeBundlePluginCenter {

    /**
     * A raw, unsynchronized ArrayList shared by the whole process. Each element is a CollectInfo
     * built from one plugin class. Nothing removes entries, so the list only grows.
     */
    private static final List PLUGINS = new ArrayList();

    static {
        // Runs once, the first time the class is initialised, before any call to get can return.
        // Adding a plugin means adding one line here with its class. The list is ordered, so a new
        // line's position decides where its entry appears. The same class listed twice would
        // produce two entries, because put does no duplicate check.
        put(CollectInfo.create(ShopGoodsDetailPlugin.class));
        put(CollectInfo.create(SaveVideoPlugin.class));
        put(CollectInfo.create(SaveImagePlugin.class));
        put(CollectInfo.create(SharePlugin.class));
        put(CollectInfo.create(AppLaunchPlugin.class));
        put(CollectInfo.create(UserIdPlugin.class));
        put(CollectInfo.create(CalendarPlugin.class));
        put(CollectInfo.create(QrCodePlugin.class));
        put(CollectInfo.create(CommentPlugin.class));
        put(CollectInfo.create(LocationPlugin.class));
        put(CollectInfo.create(ClipboardPlugin.class));
        put(CollectInfo.create(StatusBarPlugin.class));
        put(CollectInfo.create(DeviceInfoPlugin.class));
        put(CollectInfo.create(VoteCallbackPlugin.class));
        put(CollectInfo.create(DynamicTestPlugin.class));
        put(CollectInfo.create(WDUTCommitPlugin.class));
        put(CollectInfo.create(SubscribePlugin.class));
        put(CollectInfo.create(PreviewImagesPlugin.class));
        put(CollectInfo.create(LocationModule.class));
        put(CollectInfo.create(PrePagePlugin.class));
        put(CollectInfo.create(OrderDetailPlugin.class));
        put(CollectInfo.create(ImageSharePlugin.class));
        put(CollectInfo.create(ShopActivitySharePlugin.class));
        put(CollectInfo.create(ChannelPlugin.class));
        put(CollectInfo.create(LocationPermissionPlugin.class));
        put(CollectInfo.create(RecommendStatePlugin.class));
        put(CollectInfo.create(FeedStatePlugin.class));
        put(CollectInfo.create(PayPlugin.class));
        put(CollectInfo.create(ContactPlugin.class));
        put(CollectInfo.create(LocalPushPlugin.class));
        put(CollectInfo.create(FileDownloadPlugin.class));
        put(CollectInfo.create(PermissionCheckPlugin.class));
        put(CollectInfo.create(VideoPlayPlugin.class));
        put(CollectInfo.create(ThorRequestPlugin.class));
        put(CollectInfo.create(ScreenshotPlugin.class));
    }

    /**
     * Returns the live list itself rather than a copy. A caller that adds or removes elements
     * changes what every later caller sees.
     */
    public static List get() {
        return PLUGINS;
    }

    /**
     * Appends without checking for null or for a class already present. Calls made after the
     * static block still reach every holder of the list returned by get, since it is the same
     * object.
     */
    public static void put(CollectInfo collectInfo) {
        PLUGINS.add(collectInfo);
    }

}
