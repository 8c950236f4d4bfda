/*
 * Hands WebView downloads to the app's updater. The constructor picks the FragmentActivity used
 * for permission prompts: the given context if it is one, otherwise the top activity reported by
 * the KDApplication. onDownloadStart acts only when WDBUrlCheckUtils.shouldHandleDownloadInternal
 * accepts the URL and MIME type. It rejects an empty URL with a toast, then asks for write-storage
 * permission before calling WdUpdateFacade.downloadFile.
 */
package com.jalnelix.android.wdb.webview.impl;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.fenvolin.Globals;
import com.fenvolin.compat.KDApplication;
import com.fenvolin.lib.wdpermission.WDPermission;
import com.fenvolin.lib.wdpermission.vdcommon.VDCommonPDefaultListener;
import com.jalnelix.androd.lib.toast.ToastManager;
import com.jalnelix.android.wdb.wdbupdate.WdUpdateFacade;
import com.jalnelix.android.wdb.webview.util.WDBUrlCheckUtils;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.webview.external.listener.IDownloadListener;

@Export
public class DownloadListener implements IDownloadListener {

    private WDPermission mPermission;
    public Context mContext;

    public DownloadListener(Context context){
        mContext = context;
        if(mContext instanceof FragmentActivity){
           mPermission = new WDPermission((FragmentActivity)context);
        } else {
            // Fallback for non-activity contexts; if no FragmentActivity is found, mPermission
            // stays null.
            Application application = Globals.getApplication();
            if (application instanceof KDApplication){
                Activity activity = ((KDApplication) application).getTopicActivity();
                if(activity instanceof FragmentActivity){
                    mPermission = new WDPermission((FragmentActivity) activity);
                }
            }
        }
    }

    @Override
    public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        boolean shouldDownloadInternal = WDBUrlCheckUtils.shouldHandleDownloadInternal(mContext, url, mimeType);
        // Downloads not accepted here are left alone by this listener.
        if(shouldDownloadInternal){
            if(TextUtils.isEmpty(url)){
                ToastManager.appDefaultToast(mContext, "对不起，下载失败，无效的下载链接");
                return;
            }
            // With no permission helper, the download is skipped without any message.
            if(mPermission != null){
                mPermission.request(new VDCommonPDefaultListener() {
                    @Override
                    public void onPermissionGranted() {
                        // Runs only after write-storage is granted.
                        WdUpdateFacade.downloadFile(url);
                    }
                }, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            }
        }
    }
}
