/*
 * Bridge plugin base whose activity lookup falls back, when the bridge has no activity, to the
 * application's getTopicActivity if the context is a BaseApplication; otherwise the lookup returns
 * null.
 */
package com.jalnelix.android.wdb.webview.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.fenvolin.compat.BaseApplication;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

public abstract class ActivityAwarePlugin extends AbsPlugin {
    public ActivityAwarePlugin(Context context) {
        super(context);
    }

    @Override
    protected Activity getActivity() {
        Activity activity = super.getActivity();
        if (activity != null) {
            return activity;
        } else if (null != getContext() && getContext() instanceof Application && getContext() instanceof BaseApplication) {
            return ((BaseApplication) getContext()).getTopicActivity();
        }

        return activity;
    }
}
