// Stand-in for the maker's channel library: the app's distribution channel, "channel" of the local
// settings file (none when unset).
package com.jalnelix.channel;

import android.content.Context;

import com.qualator.configcenter.ConfigCenter;

public class VDAppChannel {

    public static String getChannel(Context context) {
        return ConfigCenter.getInstance().getConfigSync(context, "channel", String.class);
    }
}
