// Stand-in for the maker's plugin-bundle framework: an activity hosted by the app itself needs no
// bundle context, theme or launch rewriting, so each hook keeps what it is given.
package com.qualator.framework.bundle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PluginPresenter {

    private final Activity activity;

    public PluginPresenter(Activity activity) {
        this.activity = activity;
    }

    public void onCreate() {
        Log.d("PluginPresenter", "create " + activity.getClass().getName());
    }

    public void onPause() {
    }

    public void onDestroy() {
        Log.d("PluginPresenter", "destroy " + activity.getClass().getName());
    }

    public Context createContext(Context base) {
        return base;
    }

    /** 0: no theme override. */
    public int getTheme(int resId) {
        return 0;
    }

    public void startActivityForResult(Intent intent) {
    }
}
