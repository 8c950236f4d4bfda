// Stand-in for the buyer app's router helpers: route URLs of the app scheme, opened through Nav.
package com.jalnelix.android.wdb.route;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenvolin.nav.Nav;

import java.util.Map;

public class RouteUtils {

    public static String decodeStr(String text) {
        return text == null ? null : Uri.decode(text);
    }

    public static String getRouteURL(String path, Map<String, String> args) {
        Uri.Builder builder = Uri.parse("weidianbuyer://wdb/" + path).buildUpon();
        if (args != null) {
            for (Map.Entry<String, String> e : args.entrySet()) {
                builder.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        return builder.build().toString();
    }

    public static boolean route(Activity activity, String url, int requestCode) {
        Intent intent = Nav.from(activity).getIntent(url);
        if (intent == null) {
            return false;
        }
        activity.startActivityForResult(intent, requestCode);
        return true;
    }
}
