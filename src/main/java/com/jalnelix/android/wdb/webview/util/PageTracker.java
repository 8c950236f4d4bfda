/*
 * Keeps a static stack of analytics Page objects that callers push and pop per activity. It
 * derives a page key and top-tab data from the top entry. An empty stack gives "" from
 * getCurrentPageKey, false from hasTopTab and the URL unchanged from appendTopTabId.
 */
package com.jalnelix.android.wdb.webview.util;

import android.app.Activity;
import android.net.Uri;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.bean.Page;

import java.util.HashMap;
import java.util.Stack;

public class PageTracker {

    private static Stack<Page> pageStack = new Stack<>();

    public static void pushPage(Activity activity) {
        if (WDUT.getCurrentPageObject() != null) {
            pageStack.push(WDUT.getCurrentPageObject());
        } else {
            // A blank Page is pushed when no page is current, so each push still pairs with a
            // later pop.
            pageStack.push(new Page());
        }
    }

    public static void popPage(Activity activity) {
        if (!pageStack.isEmpty()) {
            pageStack.pop();
        }
    }

    public static String getCurrentPageKey() {
        Page page = peekPage();
        if (page == null) {
            return "";
        }
        try {
            if (page.instanceValue != null && page.instanceValue.contains("WebViewActivity")) {
                // Any exception here, such as a missing or non-String url property, falls through
                // to page.name.
                Uri uri = Uri.parse((String) page.properties.get("url"));
                return String.format("wdbuyerh5_%s%s", uri.getHost(), uri.getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return page.name;

    }

    private static Page peekPage() {
        if (pageStack.isEmpty()) {
            return null;
        }
        return pageStack.peek();
    }

    public static boolean hasTopTab() {
        boolean ret = false;
        try {
            // On an empty stack peekPage returns null, the dereference throws, and the catch turns
            // that into false.
            HashMap<String, Object> properties = peekPage().properties;
            ret = properties != null && properties.containsKey("topTabId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String appendTopTabId(String url) {
        try {
            HashMap<String, Object> properties = peekPage().properties;
            Uri.Builder builder = Uri.parse(url).buildUpon();
            // A topTabId that is not a String throws ClassCastException, and the original url is
            // returned unchanged.
            return builder.appendQueryParameter("vc_special_tab_id", (String) properties.get("topTabId")).build().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

}
