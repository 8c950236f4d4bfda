/*
 * Opens a URL in another app and reports whether a package is installed. handle checks the one
 * required parameter of each call and reports a missing one through failParamError. openLink
 * resolves a VIEW intent before starting it, and canOpenLink tries two PackageManager lookups
 * before answering.
 */
package com.qualator.lib.wdjsbridge.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OuterLinkPlugin extends AbsPlugin {
    public OuterLinkPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("openOuterLink");
        identifiers.add("canOpenOuterLink");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject data, ICallback callback) {
        switch (identifier) {
            case "openOuterLink": {
                String url = data.optString("url");
                if (TextUtils.isEmpty(url)) {
                    failParamError("param error", callback);
                    return;
                }
                openLink(url, callback);
            }
            break;
            case "canOpenOuterLink": {
                String packageName = data.optString("packageName");
                if (TextUtils.isEmpty(packageName)) {
                    failParamError("param error , packageName cant be null", callback);
                    return;
                }
                canOpenLink(packageName,callback);
            }
            break;
        }
    }

    private void openLink(String url, ICallback callback) {
        Uri uri = Uri.parse(url);
        // A URL without a scheme, such as a bare path, is rejected before any intent is built.
        if (TextUtils.isEmpty(uri.getScheme())) {
            callback.onFail("url scheme illegal");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing component and selector leaves resolution to the URI and the browsable category.
        // resolveActivity then finds whichever app handles the link, and null means none does.
        intent.setComponent(null);
        intent.setSelector(null);
        ComponentName componentName = intent.resolveActivity(getContext().getPackageManager());
        if (componentName == null) {
            callback.onFail("no available application");
        } else {
            startActivity(intent);
            callback.onSuccess(null);
        }
    }


    private void canOpenLink(String pn, ICallback callback){
        boolean installed = false; //是否安装了该应用
        try{
            // The first check asks for the application info with GET_UNINSTALLED_PACKAGES. Any
            // exception leaves installed false.
            getContext().getPackageManager().getApplicationInfo(pn,PackageManager.GET_UNINSTALLED_PACKAGES);
            installed = true;
        }catch (PackageManager.NameNotFoundException e){
            //未安装的异常捕获
            installed = false;
        }catch (Exception e) {
            //系统异常捕获
            installed = false;
            e.printStackTrace();
        }

        // Second check: a package with a launch intent counts as installed even when the first
        // lookup failed.
        if(!installed) { //如果没安装
            //然后通过另外一个方式进行判断是否安装了
            try {
                Intent resolveIntent = getContext().getPackageManager().getLaunchIntentForPackage(pn);
                if (resolveIntent != null){
                    installed = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONObject result = new JSONObject();
        try {
            // The answer is a string: "0" when either check found the package, "-1" otherwise.
            // This path never calls onFail.
            result.put("result", installed ? "0" : "-1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onSuccess(result);
    }

    private void failParamError(String msg, ICallback callback) {
        JSONObject result = new JSONObject();
        try {
            result.put("result", "-2");
            result.put("resultValue",msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The fail message is the JSON text itself, for example
        // {"result":"-2","resultValue":"param error"}, because this onFail takes only a string.
        callback.onFail(result.toString());
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
