/*
 * Answers three bridge calls about the host app: its label, its version name and a short code
 * looked up from its package name. handle gets the PackageManager and the app's own package name
 * on each call, then dispatches by identifier. Each helper reports once: onSuccess with a one-key
 * JSON object, or onFail(null) when the value is empty or the lookup throws. An identifier not
 * matched here gets no callback at all.
 */
package com.qualator.lib.wdjsbridge.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.yl.lib.privacy_proxy.PrivacyProxyCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AppInfoPlugin extends AbsPlugin {
    /**
     * Keyed by package name. Only the running app's own package is ever looked up, so a host whose
     * package is missing here gets onFail for getAppIdentifier. Two different packages map to
     * "WD".
     */
    private static final Map<String, String> appIdentifiers = new HashMap<>();

    static {
        // 包名到App Identifier的映射
        appIdentifiers.put("com.fenvolin.weishop", "WD");
        appIdentifiers.put("com.geili.fenvolin", "KD");
        appIdentifiers.put("com.fenvolin.qualator.buyer", "WDBuyer");
        appIdentifiers.put("com.jalnelix.pos", "WDPos");
        appIdentifiers.put("com.jalnelix.minishop", "WDMiniShop");
        appIdentifiers.put("com.jalnelix.sword", "VDSword");
        appIdentifiers.put("com.jalnelix.tuwen", "VDTuwen");
        appIdentifiers.put("com.fangxin.assessment", "fangxin");

        appIdentifiers.put("com.qualator.webview","WD");
    }

    public AppInfoPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("getAppName");
        identifiers.add("getAppVersion");
        identifiers.add("getAppIdentifier");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject data, ICallback callback) {
        PackageManager pm = getContext().getPackageManager();
        String packageName = getContext().getPackageName();
        if ("getAppName".equals(identifier)){
            getAppName(pm, packageName, callback);
        } else if ("getAppVersion".equals(identifier)){
            getAppVersion(pm, packageName, callback);
        } else if ("getAppIdentifier".equals(identifier)){
            getAppIdentifier(packageName, callback);
        }
    }

    private void getAppName(PackageManager pm, String pn, ICallback callback){
        try {
            JSONObject obj = new JSONObject();
            // getApplicationInfo throws NameNotFoundException for an unknown package. The catch
            // below turns that into onFail(null), the same result as an empty label.
            String name = pm.getApplicationLabel(pm.getApplicationInfo(pn, 0)).toString();
            if (!TextUtils.isEmpty(name)) {
                obj.put("appName", name);
                callback.onSuccess(obj);
                return;
            }
        } catch (Exception e) {
            Log.d("AppInfoPlugin", "getAppName exception",e);
        }
        callback.onFail(null);
    }

    private void getAppVersion(PackageManager pm, String pn, ICallback callback){
        try {
            JSONObject obj = new JSONObject();
            // If the PackageInfo comes back null, reading versionName throws inside the try. A
            // null or empty versionName skips the success branch. Both cases end in onFail(null).
            PackageInfo info = PrivacyProxyCall.Proxy
                    .getPackageInfo(pm, pn, 0);
            if (!TextUtils.isEmpty(info.versionName)) {
                obj.put("appVersion", info.versionName);
                callback.onSuccess(obj);
                return;
            }
        } catch (Exception e) {
            Log.d("AppInfoPlugin", "getAppVersion exception",e);
        }
        callback.onFail(null);
    }

    private void getAppIdentifier(String pn, ICallback callback){
        try {
            // Example: package "com.jalnelix.pos" gives {"appIdentifier":"WDPos"}. An unmapped
            // package gives null, which TextUtils.isEmpty treats as empty, so the call falls
            // through to onFail(null).
            String identifier = appIdentifiers.get(pn);
            if (!TextUtils.isEmpty(identifier)) {
                JSONObject obj = new JSONObject();
                obj.put("appIdentifier", identifier);
                callback.onSuccess(obj);
                return;
            }
        } catch (Exception e) {
            Log.d("AppInfoPlugin", "getAppIdentifier exception",e);
        }
        callback.onFail(null);
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
