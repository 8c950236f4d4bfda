/*
 * Saves an image named by web content through ImageDownloadUtils and returns the saved file path.
 * Both actions share saveImageFrom and differ only in the key holding the image reference:
 * "img_url" for saveImage, "url" for saveImageToAlbum. Strings accepted by isImageString are
 * passed unchanged with the Activity, while other strings are treated as URLs, may have their
 * query removed, and are passed with the plain context. Results come back asynchronously through
 * SaveCallback and are forwarded to the bridge callback as {"filePath": ...} or as a failure
 * message.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.jalnelix.android.wdb.webview.plugin.ActivityAwarePlugin;
import com.jalnelix.android.wdb.webview.util.ImageDownloadUtils;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@JSBridgeInject
public class SaveImagePlugin extends ActivityAwarePlugin {

    public SaveImagePlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> methods = new ArrayList<>();
        methods.add("saveImage");
        methods.add("saveImageToAlbum");
        return methods;
    }

    @Override
    public void handle(String action, JSONObject jsonObject, final ICallback callback) {
        if ("saveImage".equals(action)) {
            saveImageFrom("img_url", jsonObject, callback);
        } else if ("saveImageToAlbum".equals(action)) {
            saveImageFrom("url", jsonObject, callback);
        }
    }

    private void saveImageFrom(String paramKey, JSONObject jsonObject, final ICallback callback) {
        if (jsonObject != null) {
            String imgUrl = jsonObject.optString(paramKey);
            // "internal" equal to 1 marks local image data, and "showToast" defaults to 1; both
            // flags are passed straight to saveImageData.
            boolean isLocalImgData = jsonObject.optInt("internal", 0) == 1;

            boolean saveLocalImgAlbum = jsonObject.optInt("showToast", 1) == 1;

            // A null payload or an empty reference ends the call with no callback at all.
            if (!TextUtils.isEmpty(imgUrl)) {

                if (ImageDownloadUtils.isImageString(imgUrl)) {
                    ImageDownloadUtils.saveImageData(getActivity(), imgUrl, isLocalImgData, saveLocalImgAlbum, new ImageDownloadUtils.SaveCallback() {
                        @Override
                        public void onSuccess(String fileName) {
                            JSONObject data = new JSONObject();
                            try {
                                // A JSONException is only logged, and onSuccess still runs with
                                // whatever data holds.
                                data.put("filePath", fileName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onSuccess(data);
                        }

                        @Override
                        public void onError(String msg) {
                            callback.onFail(msg);
                        }
                    });
                } else {
                    try {
                        if (jsonObject.optBoolean("original", false)) {
                            Uri uri = Uri.parse(imgUrl);
                            imgUrl = new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
                                    .path(uri.getPath()).build().toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ImageDownloadUtils.saveImageData(getContext(), imgUrl, isLocalImgData, saveLocalImgAlbum, new ImageDownloadUtils.SaveCallback() {

                        @Override
                        public void onSuccess(String filePath) {
                            JSONObject data = new JSONObject();
                            try {
                                data.put("filePath", filePath);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onSuccess(data);
                        }

                        @Override
                        public void onError(String msg) {
                            callback.onFail(msg);
                        }
                    });
                }
            }
        }
    }


    @Override
    public String module() {
        return "WDJSBridge";
    }
}
