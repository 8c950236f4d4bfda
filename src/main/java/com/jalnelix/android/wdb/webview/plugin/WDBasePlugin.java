/*
 * Base for plugins that need an activity even when built with the application context: getActivity
 * falls back to BaseApplication.getTopicActivity when AbsPlugin returns none.
 */
package com.jalnelix.android.wdb.webview.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.fenvolin.compat.BaseApplication;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

public abstract class WDBasePlugin extends AbsPlugin {

    public WDBasePlugin(Context context) {
        super(context);
    }

    @Override
    protected Activity getActivity() {
        Activity activity = super.getActivity();
        if (activity == null) {
            if (getContext() instanceof Application &&  getContext() instanceof BaseApplication) {
                activity = ((BaseApplication) getContext()).getTopicActivity();
            }
        }
        return activity;
    }

}
