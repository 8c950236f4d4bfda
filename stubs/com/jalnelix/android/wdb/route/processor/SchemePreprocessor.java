// Stand-in for the buyer app's scheme handling: a URL of the app's own scheme (weidianbuyer) is
// taken by the app and opened through Nav.
package com.jalnelix.android.wdb.route.processor;

import android.content.Context;
import android.net.Uri;

import com.fenvolin.nav.Nav;

public class SchemePreprocessor {

    public static boolean isJalnelixAppScheme(Context context, String url) {
        if (!"weidianbuyer".equals(Uri.parse(url).getScheme())) {
            return false;
        }
        Nav.from(context).toUri(url);
        return true;
    }
}
