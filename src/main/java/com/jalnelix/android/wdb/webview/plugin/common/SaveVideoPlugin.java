/*
 * Downloads the video named by "video_url" through VideoDownloader and reports where the local
 * copy was stored. The class implements IPlugin with IExtCallback, whose onNoReadWhiteAccess lets
 * a storage-access failure be reported apart from other failures. Only onDownloadedLocal and
 * onFail of the listener send results; the progress and absolute-path events are ignored.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.net.Uri;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.materialbox.manager.VideoDownloader;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.IExtCallback;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@JSBridgeInject
public class SaveVideoPlugin implements IPlugin<IExtCallback> {
    @Override
    public List<String> identifiers() {
        List<String> methods = new ArrayList<>();
        methods.add("saveVideo");
        return methods;
    }

    @Override
    public void handle(String action, JSONObject jsonObject, IExtCallback extCallback) {
        if ("saveVideo".equals(action)) {
            downloadVideo(jsonObject, extCallback);
        }
    }

    private void downloadVideo(JSONObject jsonObject, final IExtCallback callback) {
        final String url = jsonObject.optString("video_url");
        // An empty URL returns without calling the callback.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        VideoDownloader.download(url, true, new VideoDownloader.Listener2() {
            @Override
            public void onDownloadedLocal(Uri uri) {
                try {
                    JSONObject responseJsonObj = new JSONObject();
                    // "result" "0" marks success, and the local Uri goes under "sandBox_url".
                    responseJsonObj.put("result", "0");
                    responseJsonObj.put("sandBox_url", uri);
                    callback.onSuccess(responseJsonObj);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFail("error happen!");
                }
            }

            @Override
            public void onFail(int status, String message) {
                try {
                    // -3: no storage access
                    if (status == -3) {
                        callback.onNoReadWhiteAccess(null, null);
                    } else {
                        // Every other status fails with a null message, so the page cannot tell
                        // these failures apart.
                        callback.onFail(null);
                    }
                } catch (Exception e) {
                    // If reporting the failure itself throws, a second failure with a fixed
                    // message is sent.
                    e.printStackTrace();
                    callback.onFail("error happen!");
                }
            }

            @Override
            public void onDownloading(int progress) {
            }

            @Override
            public void onDownloaded(String absolutePath) {
            }
        });

    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
