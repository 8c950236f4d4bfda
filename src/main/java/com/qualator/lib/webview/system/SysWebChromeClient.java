/*
 * Adapts the system android.webkit chrome callbacks to a com.tencent.smtt X5 SDK WebChromeClient
 * held as a delegate. Each callback converts the system argument types into X5 interfaces through
 * WebConvertUtils and forwards them. When no delegate is set, most callbacks fall back to the
 * system default. The delegate always receives null in place of the web view, so its
 * implementations must work from the other arguments. File chooser, custom view and back handling
 * are forwarded only when the delegate is a WDWebChromeClient or a WDWebChromeClientVideoCompat.
 */
package com.qualator.lib.webview.system;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;

import com.qualator.lib.webview.internal.WDWebChromeClient;
import com.qualator.lib.webview.internal.WDWebChromeClientVideoCompat;

public class SysWebChromeClient extends android.webkit.WebChromeClient {

    /**
     * A null delegate disables forwarding. Each callback checks it, directly or through
     * instanceof, before using it.
     */
    com.tencent.smtt.sdk.WebChromeClient wdWebChromeClient;

    public SysWebChromeClient(com.tencent.smtt.sdk.WebChromeClient wdWebChromeClient) {
        this.wdWebChromeClient = wdWebChromeClient;
    }

    @Override
    public void onProgressChanged(android.webkit.WebView sysWebView, int newProgress) {
        if (wdWebChromeClient != null) {
            wdWebChromeClient.onProgressChanged(null, newProgress);
        } else {
            super.onProgressChanged(sysWebView, newProgress);
        }
    }

    @Override
    public void onReceivedTitle(android.webkit.WebView sysWebView, String title) {
        if (wdWebChromeClient != null) {
            wdWebChromeClient.onReceivedTitle(null, title);
        } else {
            super.onReceivedTitle(sysWebView, title);
        }
    }

    @Override
    public boolean onCreateWindow(android.webkit.WebView sysWebView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        if (wdWebChromeClient != null) {
            // When a delegate exists, its result is returned as-is and the system default is
            // skipped.
            return wdWebChromeClient.onCreateWindow(null, isDialog, isUserGesture, resultMsg);
        }
        return super.onCreateWindow(sysWebView, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public boolean onJsPrompt(android.webkit.WebView sysWebView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
        if (wdWebChromeClient != null) {
            // The prompt result is wrapped, so the delegate's confirm or cancel reaches the system
            // JsPromptResult.
            return wdWebChromeClient.onJsPrompt(null, url, message, defaultValue, WebConvertUtils.convertJsPromptResult(jsPromptResult));
        }
        return super.onJsPrompt(sysWebView, url, message, defaultValue, jsPromptResult);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (wdWebChromeClient != null) {
            return wdWebChromeClient.onConsoleMessage(WebConvertUtils.convertConsoleMessage(consoleMessage));
        }
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        if (wdWebChromeClient != null) {
            return wdWebChromeClient.getDefaultVideoPoster();
        }
        return super.getDefaultVideoPoster();
    }

    /**
     * These overloads are not overrides. They forward only to a WDWebChromeClient delegate and
     * otherwise return without touching the callback.
     */
    public void openFileChooser(ValueCallback<Uri> valueCallback) {
        if (wdWebChromeClient == null || !(wdWebChromeClient instanceof WDWebChromeClient)) return;
        ((WDWebChromeClient) wdWebChromeClient).openFileChooser(WebConvertUtils.convertValueCallback(valueCallback));
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
        if (wdWebChromeClient == null || !(wdWebChromeClient instanceof WDWebChromeClient)) return;
            ((WDWebChromeClient) wdWebChromeClient).openFileChooser(
            WebConvertUtils.convertValueCallback(valueCallback),
            acceptType);
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        if (wdWebChromeClient == null || !(wdWebChromeClient instanceof WDWebChromeClient)) return;
            ((WDWebChromeClient) wdWebChromeClient).openFileChooser(
            WebConvertUtils.convertValueCallback(valueCallback),
            acceptType,
            capture);
    }

    @Override
    public boolean onShowFileChooser(android.webkit.WebView sysWebView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        if (wdWebChromeClient != null) {
            // The Uri[] callback is wrapped rather than copied, so a value the delegate passes
            // back goes straight to the system callback. Returning true tells the web view that
            // the delegate owns the chooser.
            return wdWebChromeClient.onShowFileChooser(null,
                    WebConvertUtils.convertValueCallback(valueCallback),
                    WebConvertUtils.convertFileChooserParams(fileChooserParams));
        }
        return super.onShowFileChooser(sysWebView, valueCallback, fileChooserParams);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (wdWebChromeClient != null) {
            // The callback is wrapped so that the delegate's invoke(origin, allow, retain) answers
            // the system prompt.
            wdWebChromeClient.onGeolocationPermissionsShowPrompt(origin,
                    WebConvertUtils.convertGeolocationPermissionsCallback(callback));
        } else {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        // The instanceof test also rejects a null delegate, so no separate null check is needed
        // here.
        if (wdWebChromeClient instanceof WDWebChromeClientVideoCompat){
            ((WDWebChromeClientVideoCompat) wdWebChromeClient).onShowCustomView(view, WebConvertUtils.convertCustomViewCallback(customViewCallback));
        } else {
            super.onShowCustomView(view, customViewCallback);
        }
    }

    @Override
    public void onHideCustomView() {
        if (wdWebChromeClient instanceof WDWebChromeClientVideoCompat){
            ((WDWebChromeClientVideoCompat) wdWebChromeClient).onHideCustomView();
        } else {
            super.onHideCustomView();
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Only a video-capable delegate can supply the loading view; otherwise the system default
        // is used.
        if (wdWebChromeClient instanceof WDWebChromeClientVideoCompat) {
            return ((WDWebChromeClientVideoCompat) wdWebChromeClient).getVideoLoadingProgressView();
        }
        return super.getVideoLoadingProgressView();
    }

    /**
     * This is not an override. It lets the host ask a video-capable delegate to consume a back
     * press. A false result means the press is unhandled, so the host should run its default back
     * action.
     */
    public boolean onBackPressed() {
        if (wdWebChromeClient instanceof WDWebChromeClientVideoCompat) {
            return ((WDWebChromeClientVideoCompat) wdWebChromeClient).onBackPressed();
        }
        return false;
    }

}
