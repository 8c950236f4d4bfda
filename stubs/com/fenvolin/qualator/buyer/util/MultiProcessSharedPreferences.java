// Stand-in for the buyer app's multi-process preferences: the named SharedPreferences file.
package com.fenvolin.qualator.buyer.util;

import android.content.Context;
import android.content.SharedPreferences;

public class MultiProcessSharedPreferences {

    public static SharedPreferences with(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }
}
