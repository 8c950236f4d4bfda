/*
 * Host activity that shows ShopPosterShareDialog for a poster URL and reports the outcome through
 * a static ICallback. Callers must set the URL with setImageUrl and the callback with
 * setShareCallback before the activity starts. If the URL is empty, the activity just finishes.
 * Results come from the dialog's listener or from messager share events, and both go through
 * sendResult. PluginPresenter is hooked into creation, context, theme, pause, destroy and activity
 * launches.
 */
package com.jalnelix.android.wdb.webview.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import android.text.TextUtils;

import com.jalnelix.android.messager.WDMessager;
import com.jalnelix.android.messager_annotation.WDSubscribe;
import com.jalnelix.android.wdb.business.common.base.DefaultActivity;
import com.jalnelix.android.wdb.webview.R;
import com.qualator.framework.bundle.PluginPresenter;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopPosterShareWrapActivity extends DefaultActivity {

    PluginPresenter pluginPresenter;
    private int shareChannel;

    /**
     * The presenter must exist before attachBaseContext, which uses it. The finally block
     * registers with the messager even if the presenter constructor throws.
     */
    public ShopPosterShareWrapActivity() {
        try {
            pluginPresenter = new PluginPresenter(this);
            shareChannel = 0;
        } finally {
            WDMessager.getInstance().register(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        pluginPresenter.onCreate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wdb_webview_share_wrap);

        String url = imageUrl;

        if (TextUtils.isEmpty(url)) {
            finish();
        } else {
            FragmentManager fm = getSupportFragmentManager();
            ShopPosterShareDialog dialog = ShopPosterShareDialog.newInstance(url);
            // Keeps the chosen channel so that later results, including messager events, report
            // it.
            ShopPosterShareDialog.setShareFinishListener(new ShopPosterShareDialog.ShareFinishListener() {
                @Override
                public void onChannelSelected(int channel) {
                    shareChannel = channel;
                }

                @Override
                public void onSuccess() {
                    sendResult("0", shareChannel);
                }

                @Override
                public void onFailed(String errorMsg) {
                    sendResult("-1", shareChannel);
                }
            });
            dialog.show(fm, "PosterShareDialog");

        }
    }

    /**
     * Example: a successful save sends {"result":"0","type":8}. The callback is then cleared, so a
     * later event only finishes the activity and does not call it again.
     */
    private void sendResult(String result, int channel) {
        if (shareCallback != null) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("result", result);
                jo.put("type", channel);
                shareCallback.onSuccess(jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            shareCallback = null;
        }
        finish();
    }

    private static ICallback shareCallback;

    public static void setShareCallback(ICallback callback) {
        shareCallback = callback;
    }

    private static String imageUrl;

    public static void setImageUrl(String url) {
        imageUrl = url;
    }

    @Override
    protected void onDestroy() {
        // Cleared so a later launch needs a fresh setImageUrl call. Kept while the activity is
        // recreated, e.g. on rotation, so the new one shows the poster again.
        if (isFinishing()) {
            imageUrl = null;
        }
        WDMessager.getInstance().unregister(this);
        super.onDestroy();
        pluginPresenter.onDestroy();
    }

    @WDSubscribe(route = "platform_share_success")
    public void onShareEventSuccess() {
        sendResult("0", shareChannel);
    }

    @WDSubscribe(route = "platform_share_fail")
    public void onShareEventFailed() {
        sendResult("-1", shareChannel);
    }
    
    @Override
    protected void attachBaseContext(Context baseContext) {
        Context context = pluginPresenter.createContext(baseContext);
        super.attachBaseContext(context);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        pluginPresenter.onPause();
    }
    
    @Override
    public void setTheme(int resid) {
        // A theme of 0 from the presenter means no override, so the requested theme is used.
        int theme = pluginPresenter.getTheme(resid);
        if (theme == 0) {
            theme = resid;
        }
        super.setTheme(theme);
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The presenter is told about each launch before the normal start.
        pluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode);
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode,
                                       Bundle options) {
        pluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, options);
    }
}
