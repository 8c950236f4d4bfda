/*
 * Shows an image action menu when a web page is long-pressed, in either the platform WebView or
 * the SDK WebView. Both listener entry points go to onHandleLongClick. It checks the page URL with
 * WebViewUtil.allowPeek, reads the hit-test result and stores its extra in mExtraData. Only an
 * image hit opens the dialog. The dialog's buttons read mExtraData and mAlertDialog, so they act
 * on the most recent long press, and each action dismisses the dialog.
 */
package com.jalnelix.android.wdb.webview.impl;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fenvolin.nav.Nav;
import com.tencent.smtt.sdk.WebView;
import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.android.wdb.webview.R;
import com.jalnelix.android.wdb.webview.util.CommonUtils;
import com.jalnelix.android.wdb.webview.util.ImageDownloadUtils;
import com.jalnelix.android.wdb.webview.util.WebViewUtil;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.webview.external.listener.ILongClickListener;
import com.yl.lib.privacy_proxy.PrivacyProxyCall;

import java.util.ArrayList;

@Export
public class DefaultWebViewLongClickListener implements View.OnLongClickListener, ILongClickListener{

    private AlertDialog mAlertDialog;
    private String mExtraData;

    @Override
    public boolean onLongClick(View view) {
        return onHandleLongClick(view);
    }

    @Override
    public boolean onWebViewLongClicked(View view) {
        return onHandleLongClick(view);
    }

    private boolean onHandleLongClick(View webView){
        final Context context = webView.getContext();
        // Stays 0 for a view of neither WebView class; that matches UNKNOWN_TYPE, so no menu is
        // shown.
        int type  = 0;
        if (webView instanceof android.webkit.WebView) {
            if (!WebViewUtil.allowPeek(((android.webkit.WebView) webView).getUrl())) {
                return false;
            }
            android.webkit.WebView.HitTestResult hitTestResult;
            // A throwing hit test is treated as "not handled" instead of crashing the long press.
            try {
                hitTestResult = ((android.webkit.WebView) webView).getHitTestResult();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if (hitTestResult == null) {
                return false;
            }
            type = hitTestResult.getType();
            if (type == android.webkit.WebView.HitTestResult.UNKNOWN_TYPE) {
                return false;
            }
            // Kept in a field because the button handlers run later and need this hit's extra.
            mExtraData = hitTestResult.getExtra();
        } else if (webView instanceof WebView){
            if (!WebViewUtil.allowPeek(((WebView) webView).getUrl())) {
                return false;
            }
            WebView.HitTestResult hitTestResult;
            try {
                hitTestResult = ((WebView) webView).getHitTestResult();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if (hitTestResult == null) {
                return false;
            }
            type = hitTestResult.getType();
            if (type == WebView.HitTestResult.UNKNOWN_TYPE) {
                return false;
            }
            mExtraData = hitTestResult.getExtra();
        }

        switch (type){
            case android.webkit.WebView.HitTestResult.IMAGE_TYPE:
                // isImageData comes from ImageDownloadUtils.isImageString on the extra and decides
                // which menu rows are shown and how tall the window is.
                popupAlertDialog(context, ImageDownloadUtils.isImageString(mExtraData));
                break;
            default:
                break;
        }
        // Every path returns false, even after showing the menu, so the long click is never
        // reported as consumed.
        return false;
    }

    private void popupAlertDialog(final Context context , boolean isImageData){
        final View view = LayoutInflater.from(context).inflate(R.layout.wdb_webview_image_long_click_menu, null);
        Activity activity = CommonUtils.getActivityFromContext(context);
        // With no Activity behind the context, no dialog can be shown and the long press is
        // ignored.
        if(activity == null){
            return;
        }
        mAlertDialog = new AlertDialog.Builder(activity).
                setView(view).
                create();
        mAlertDialog.show();
        if(mAlertDialog.getWindow() != null) {
            if (mAlertDialog.getWindow().getDecorView() != null) {
                View decorView = mAlertDialog.getWindow().getDecorView();
                int paddingTop = decorView.getPaddingTop();
                int paddingBottom = decorView.getPaddingBottom();
                int paddingLeft = decorView.getPaddingLeft();
                int paddingRight = decorView.getPaddingRight();
                // The size is set after show() so it applies to the created window. Width is 300dp
                // plus the decor's side padding. Height is 40dp when only the save row is shown,
                // or 120dp for three rows, plus top and bottom padding.
                mAlertDialog.getWindow().setLayout(
                        AppUtil.DensityUtil.dip2px(context, 300.0f) + paddingLeft + paddingRight,
                        (isImageData ? AppUtil.DensityUtil.dip2px(context, 40.0f) : AppUtil.DensityUtil.dip2px(context, 120.0f)) + paddingTop + paddingBottom);
                WindowManager.LayoutParams windowParams = mAlertDialog.getWindow().getAttributes();
                // Dims the page behind the dialog to 40%; the FLAG_DIM_BEHIND flag makes the dim
                // take effect.
                windowParams.dimAmount = 0.4f;
                mAlertDialog.getWindow().setAttributes(windowParams);
                mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
        View showImageLay = view.findViewById(R.id.webview_show_image);
        View showImageUrlLay = view.findViewById(R.id.webview_show_image_url);
        View saveImageLay = view.findViewById(R.id.webview_save_image);

        // For image data only the save row is visible; otherwise the show, copy and save rows are
        // all visible.
        if (isImageData){
            showImageLay.setVisibility(View.GONE);
            showImageUrlLay.setVisibility(View.GONE);
            saveImageLay.setVisibility(View.VISIBLE);
        } else {
            showImageLay.setVisibility(View.VISIBLE);
            showImageUrlLay.setVisibility(View.VISIBLE);
            saveImageLay.setVisibility(View.VISIBLE);
        }

        // Show and copy get click handlers only in the non-image case, matching their visibility.
        if (!isImageData) {
            showImageLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleShowImageEvent(view);
                }
            });
            showImageUrlLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleClipboardEvent(view);
                }
            });
        }
        saveImageLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSaveImageEvent(view);
            }
        });
    }

    /**
     * Opens the preview route with a one-item list at index 0 holding the pressed image's extra.
     */
    private void handleShowImageEvent(View view){
        ArrayList<String> imgList = new ArrayList<>(1);
        imgList.add(mExtraData);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("listUrl",imgList);
        bundle.putBoolean("conver", true);
        bundle.putInt("index",0);
        bundle.putString("transparent","1");
        bundle.putString("transitionType","3");
        bundle.putBoolean("animated", false);
        Nav.from(view.getContext()).withExtras(bundle).toUri("weidianbuyer://wdb/dynamic/max_image_preview?transparent=1&transitionType=3&animated=false");
        mAlertDialog.dismiss();
    }

    private void handleClipboardEvent(View view){
        ClipboardManager cmb = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The dialog is dismissed even when no clipboard service is available; the copy goes
        // through PrivacyProxyCall.Proxy.setPrimaryClip.
        if(cmb!=null){
            ClipData clip = ClipData.newPlainText("image_url", mExtraData);
            PrivacyProxyCall.Proxy.setPrimaryClip(cmb, clip);
            Toast.makeText(view.getContext(), "已复制图片链接到剪贴板", Toast.LENGTH_LONG).show();
        }
        mAlertDialog.dismiss();
    }

    private void handleSaveImageEvent(View view){
        // The extra is passed to ImageDownloadUtils.saveImageData with a null third argument.
        ImageDownloadUtils.saveImageData(view.getContext(), mExtraData, null);
        mAlertDialog.dismiss();
    }

}
