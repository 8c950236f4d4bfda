// Stand-in for the buyer app's jump helper: opens the screen for the URL through Nav.
package com.fenvolin.qualator.buyer.jump;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvolin.nav.Nav;

public class JumpUtil {

    public static boolean isJumpToApp(Context context, String url, int from, Bundle extras) {
        return !TextUtils.isEmpty(url) && Nav.from(context).withExtras(extras).toUri(url);
    }
}
