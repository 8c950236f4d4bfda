/*
 * Base for plugins that need a Context. It supplies the activity lookup and an activity start that
 * works from any kind of context.
 */
package com.qualator.lib.wdjsbridge.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;

/**
 * 持有 Context 的插件基类
 */
public abstract class AbsPlugin<T extends ICallback> implements IPlugin<T> {

    private final Context context;

    public AbsPlugin(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Context 本身或其 ContextWrapper 包裹的 Activity, 没有时为 null
     */
    protected Activity getActivity() {
        Context ctx = context;
        // Walks the wrapper base contexts one by one, and the first Activity found wins.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    protected void startActivity(Intent intent) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or
            // Android throws; the flag is added to the caller's own intent object.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
