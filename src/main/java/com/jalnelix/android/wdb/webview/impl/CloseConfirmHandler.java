/*
 * Puts a confirmation dialog in front of ending a support session and passes back presses on to a
 * wrapped handler. A close press asks the Thor InnerApi service whether the dialog is needed. A
 * true "data" flag shows the dialog, while any other reply or a failure is handled as a back press
 * through the delegate. Confirming calls closeSession and tracks a click event. isKefUrl
 * separately tests whether a URL's host matches a configured regex.
 */
package com.jalnelix.android.wdb.webview.impl;

import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.fenvolin.Globals;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.android.lib.protocol.thor.ThorException;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.wdb.webview.interfaces.IActionHandler;
import com.qualator.configcenter.ConfigCenter;

import java.util.regex.Pattern;

import webview.thor.InnerApi;

/**
 * 关闭客服会话前的确认弹窗处理
 */
public class CloseConfirmHandler implements IActionHandler {

    private IActionHandler delegate;
    private View view;
    /**
     * Built once in the constructor and left null when view is null, so a confirming reply then
     * shows nothing.
     */
    private AlertDialog confirmDialog;

    public CloseConfirmHandler(IActionHandler delegate, View view) {
        this.delegate = delegate;
        this.view = view;

        if (view == null) {
            return;
        }

        confirmDialog = new AlertDialog.Builder(view.getContext())
                .setTitle("确定结束当前会话")
                .setPositiveButton("结束", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The session is closed before the dialog is dismissed. The listener reads
                        // the field, which is assigned before any button can be clicked.
                        endSession();
                        confirmDialog.dismiss();
                        WDUT.trackClickEvent("msg_close_confirm");
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDialog.dismiss();
                    }
                }).create();
    }

    @Override
    public void onActive() {
        if (view == null) {
            return;
        }
        // The controlling view is only made visible here and never hidden by this handler.
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackAction() {
        if (delegate != null) {
            delegate.onBackAction();
        }
    }

    @Override
    public void onCloseAction() {
        // The status request is asynchronous, so msg_close is tracked at once, before the reply
        // decides whether the dialog appears.
        requestEndSession();
        WDUT.trackClickEvent("msg_close");
    }

    private void endSession() {
        ThorManager.getInstance().getService(InnerApi.class).closeSession();
    }

    private void requestEndSession() {
        ThorManager.getInstance().getService(InnerApi.class).getDialogStatus(new ThorCallback<JSONObject>() {

            @Override
            public void onSuccess(ThorStatus thorStatus, JSONObject jsonObject) {
                handleConfirmResult(thorStatus, jsonObject);
            }

            private void handleConfirmResult(ThorStatus thorStatus, JSONObject jsonObject) {
                // Only a true "data" value asks for confirmation. A null body, a missing "data" and
                // request failures all fall back to the back action.
                if (jsonObject != null && jsonObject.getBooleanValue("data")) {
                    if (confirmDialog != null) {
                        confirmDialog.show();
                    }
                } else {
                    onBackAction();
                }
            }

            @Override
            public void onFailure(ThorException e) {
                // A failed status request does not block leaving; it falls back to the delegate's
                // back handling.
                onBackAction();
            }
        });
    }

    public static boolean isKefUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri parsedUri = Uri.parse(url);
        // The host pattern is read synchronously from the wdKefURLPattern config entry.
        String kefUrlPattern = ConfigCenter.getInstance().getConfigSync(Globals.getApplication(),"wdKefURLPattern", String.class);
        // A blank or whitespace-only value falls back to the built-in pattern.
        if (TextUtils.isEmpty(kefUrlPattern) || TextUtils.isEmpty(kefUrlPattern.trim())) {
            kefUrlPattern = "support.example";
        }
        // A URL without a host, such as a relative one, never matches.
        if (parsedUri != null && !TextUtils.isEmpty(parsedUri.getHost())) {
            // Pattern.matches needs the whole host to match. With the default pattern,
            // "support.example" matches but "m.support.example" does not, and the unescaped dot
            // accepts any single character.
            return Pattern.matches(kefUrlPattern, parsedUri.getHost());
        }
        return false;
    }
}
