/*
 * Hosts ShopActivityShareDialog in an otherwise empty activity and finishes when the dialog is
 * dismissed. The bean is handed over through a static field: callers set it with
 * setShopActivityBean before starting the activity, onCreate reads it, and onDestroy clears it.
 * Lifecycle, context, theme and activity-start calls are also forwarded to a PluginPresenter and
 * reported to ActivityStore.
 */
package com.jalnelix.android.wdb.webview.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.jalnelix.androd.lib.toast.ToastManager;
import com.jalnelix.android.wdb.business.common.base.DefaultActivity;
import com.jalnelix.android.wdb.webview.R;
import com.jalnelix.android.wdb.webview.bean.ShopActivityBean;
import com.vidan.android.navtomain.ActivityStore;
import com.qualator.framework.bundle.PluginPresenter;

public class ShopActivityShareWrapActivity extends DefaultActivity {

    PluginPresenter pluginPresenter = new PluginPresenter(this);
    /**
     * A single static slot, so it survives between the caller setting it and onCreate reading it.
     * A second set before onCreate replaces the first bean.
     */
    private static ShopActivityBean pendingBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter is set up before super.onCreate.
        pluginPresenter.onCreate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wdb_webview_share_wrap);
        final ShopActivityBean bean = pendingBean;
        // Without a bean the activity finishes at once and shows nothing.
        if (bean == null) {
            finish();
            return;
        }
        try {
            FragmentManager fm = getSupportFragmentManager();
            ShopActivityShareDialog shareDialog = ShopActivityShareDialog.newInstance(bean);
            shareDialog.show(fm, "QRShareDialog");
            // The listener is attached after show, but the show transaction commits later, so it
            // is in place before the user can dismiss.
            shareDialog.setListener(new ShopActivityShareDialog.DismissListener() {
                @Override
                public void onDismiss() {
                    finish();
                }
            });
        } catch (Exception e) {
            // If the dialog cannot be built, a toast is shown and the activity is not finished
            // here.
            ToastManager.appDefaultToast(getApplicationContext(), R.string.wdb_webview_build_qrcode_error);
        }
    }

    public static void setShopActivityBean(ShopActivityBean bean) {
        pendingBean = bean;
    }

    @Override
    protected void onDestroy() {
        // Cleared so a later launch cannot pick up this bean.
        pendingBean = null;
        super.onDestroy();
        pluginPresenter.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by the presenter before the activity attaches it.
        super.attachBaseContext(pluginPresenter.createContext(newBase));
    }

    @Override
    public void finish() {
        super.finish();
        ActivityStore.detectAppTask(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pluginPresenter.onPause();
    }

    @Override
    public void setTheme(int resId) {
        int theme = pluginPresenter.getTheme(resId);
        // A result of 0 means no replacement, so the requested theme is kept.
        if (theme != 0) {
            resId = theme;
        }
        super.setTheme(resId);
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        super.startActivities(intents, options);
        ActivityStore.recordStartNext(this);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The presenter sees the intent before the launch happens.
        pluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode);
        ActivityStore.recordStartNext(this);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        pluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        ActivityStore.recordStartNext(this);
        return super.startActivityIfNeeded(intent, requestCode, options);
    }
}
