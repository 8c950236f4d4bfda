// Stand-in for the maker's URL router: a URL becomes an ACTION_VIEW intent that the registered
// preprocessors may change or stop; it is resolved in this app (or anywhere with allowEscape),
// never back to the calling activity with disallowLoopback, and started.
package com.fenvolin.nav;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Nav {

    public interface NavPreprocessor {
        boolean beforeNavTo(Intent intent);
    }

    private static final List<NavPreprocessor> PREPROCESSORS = new CopyOnWriteArrayList<>();

    private final Context context;
    private Bundle extras;
    private boolean disallowLoopback;
    private boolean allowEscape;

    private Nav(Context context) {
        this.context = context;
    }

    public static Nav from(Context context) {
        return new Nav(context);
    }

    public static void registerPreprocessor(NavPreprocessor preprocessor) {
        PREPROCESSORS.add(preprocessor);
    }

    public Nav withExtras(Bundle extras) {
        this.extras = extras;
        return this;
    }

    public Nav disallowLoopback() {
        disallowLoopback = true;
        return this;
    }

    public Nav allowEscape() {
        allowEscape = true;
        return this;
    }

    public Intent getIntent(String url) {
        return getIntent(Uri.parse(url));
    }

    public Intent getIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return resolve(intent);
    }

    public boolean toUri(String url) {
        return toUri(Uri.parse(url));
    }

    public boolean toUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (extras != null) {
            intent.putExtras(extras);
        }
        for (NavPreprocessor preprocessor : PREPROCESSORS) {
            if (!preprocessor.beforeNavTo(intent)) {
                return false;
            }
        }
        Intent target = resolve(intent);
        if (target == null) {
            return false;
        }
        if (!(context instanceof Activity)) {
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(target);
        return true;
    }

    private Intent resolve(Intent intent) {
        if (!allowEscape) {
            intent.setPackage(context.getPackageName());
        }
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null) {
            return null;
        }
        ComponentName component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        if (disallowLoopback && context instanceof Activity
                && component.equals(((Activity) context).getComponentName())) {
            return null;
        }
        return intent.setComponent(component);
    }
}
