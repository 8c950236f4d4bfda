/*
 * Uploads local images for web pages through the uploadImage identifier. handle forwards to
 * uploadImageWrap, which takes the batch path when the parameters carry an images array and the
 * single-file path otherwise. Both paths turn file URIs into File objects and may show a
 * horizontal progress dialog fed by an upload progress listener. They build a WDUploadRequest with
 * scope jsbridge and the image file type, then start it asynchronously. Results arrive later
 * through the upload callbacks, which reply to the page's ICallback and hide the dialog when the
 * upload finishes.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.jalnelix.android.lib.protocol.upload.UploadException;
import com.jalnelix.android.lib.protocol.upload.UploadFileType;
import com.jalnelix.android.lib.protocol.upload.UploadResult;
import com.jalnelix.android.lib.protocol.upload.WDUpload;
import com.jalnelix.android.lib.protocol.upload.WDUploadBatchCallback;
import com.jalnelix.android.lib.protocol.upload.WDUploadCallback;
import com.jalnelix.android.lib.protocol.upload.WDUploadProgressListener;
import com.jalnelix.android.lib.protocol.upload.WDUploadRequest;
import com.jalnelix.android.wdb.webview.plugin.WDBasePlugin;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述: 图片上传
 */
public class UploadImagePlugin extends WDBasePlugin {

    private static final String TAG = "UploadImagePlugin";

    public UploadImagePlugin(Context context) {
        super(context);
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("uploadImage");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject param, final ICallback callback) {
        uploadImageWrap(param, callback);
    }

    private void uploadImageWrap(JSONObject param, final ICallback callback) {
        // optJSONArray returns null both when images is absent and when it holds a non-array
        // value. So images:"x" falls through to the single-image path, which then requires
        // localId.
        if (param.optJSONArray("images") != null) {
            uploadImages(param, callback);
        } else {
            uploadSingleImage(param, callback);
        }
    }

    //批量文件上传
    private void uploadImages(JSONObject param, final ICallback callback) {

        // Final because the batch callback reads it to pair each result with its local path by
        // index.
        final List<File> listFiles = new ArrayList<>();
        try {
            JSONArray jsonArray = param.getJSONArray("images");
            for (int i = 0; i < jsonArray.length(); i++) {
                final String localUri = jsonArray.getString(i);
                File file = new File(Uri.parse(localUri).getPath());
                listFiles.add(file);
            }

            // optInt yields 0 when the key is missing, so the dialog is shown only when the page
            // sends exactly 1.
            int isShowProgress = param.optInt("isShowProgressTips");
            final boolean isShowProgressTip = isShowProgress == 1;

            // The dialog is always created, even when it stays hidden, because the callbacks below
            // capture it. It is built on the activity returned by getActivity.
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            if (isShowProgressTip) {
                progressDialog.show();
            }

            //批量回调
            WDUploadRequest request = WDUpload.getInstance().createRequest();
            request.context(getContext())
                    .scope("jsbridge")
                    .files(listFiles)
                    .fileType(UploadFileType.IMAGE)
                    .callbackOnUI(true);
            request.batchCallback(new WDUploadBatchCallback() {
                @Override
                public void onBatchSuccess(@NonNull List<File> originalFiles, @NonNull List<UploadResult> uploadResults) {
                    // A reply is sent only when the result list is non-empty and has one entry per
                    // submitted file. In any other case this callback returns without calling the
                    // page.
                    if (uploadResults != null && uploadResults.size() != 0 && uploadResults.size() == listFiles.size()) {
                        try {
                            JSONArray uriList = new JSONArray();
                            for (int i = 0; i < uploadResults.size(); i++) {
                                JSONObject succeedObject = new JSONObject();
                                // Each entry is a one-key object mapping a local absolute path to
                                // a remote URL. Two images give
                                // {"succeed":[{path1:url1},{path2:url2}]}, in submission order.
                                succeedObject.put(listFiles.get(i).getAbsolutePath(), uploadResults.get(i).getUrl());
                                uriList.put(succeedObject);
                            }
                            JSONObject object = new JSONObject();
                            object.put("succeed", uriList);
                            callback.onSuccess(object);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onBatchError(@NonNull List<File> originalFiles, @NonNull File failureFile, @NonNull UploadException uploadException) {
                    // Only the exception message is sent here, whereas the single-file error path
                    // sends a JSON object with code and message.
                    callback.onFail(uploadException.getMessage());
                }

                @Override
                public void onBatchFinish(@NonNull List<File> originalFiles) {
                    // hide follows the same flag as show, so a dialog that was never shown is left
                    // alone.
                    if (isShowProgressTip) {
                        progressDialog.hide();
                    }
                }
            });
            if (isShowProgressTip) {
                // The listener is attached only when the dialog is visible. totalLength becomes
                // the dialog maximum and uploadedLength its current value, both cast to int.
                request.progress(new WDUploadProgressListener() {
                    @Override
                    public void onProgress(long uploadedLength, long totalLength, float percent) {
                        if (isShowProgressTip) {
                            progressDialog.setMax((int) totalLength);
                            progressDialog.setProgress((int) uploadedLength);
                        }
                    }
                });
            }
            WDUpload.getInstance().uploadBatchAsync(request);
        } catch (JSONException e) {
            // If reading the images array throws, no request is started and the callback is never
            // invoked.
            e.printStackTrace();
        }
    }

    /**
     * 单个图片上传
     *
     * @param param    参数
     * @param callback WD回调
     */
    private void uploadSingleImage(JSONObject param, final ICallback callback) {
        // An empty or missing localId fails at once with code -2000 and message param error,
        // before any dialog or request is created.
        String localId = param.optString("localId");
        if (TextUtils.isEmpty(localId)) {
            Map<String, Object> status = new HashMap<>();
            status.put("code", -2000);
            status.put("message", "param error");
            // The map is serialized and parsed back through fastjson, so the failure text is the
            // map's JSON form.
            String result = JSON.toJSONString(status);
            com.alibaba.fastjson.JSONObject jsonResult = JSON.parseObject(result);
            callback.onFail(jsonResult.toString());
            return;
        }
        try {
            int isShowProgress = param.optInt("isShowProgressTips");
            final boolean isShowProgressTip = isShowProgress == 1;

            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            if (isShowProgressTip) {
                progressDialog.show();
            }


            //单个文件回调
            WDUploadRequest request = WDUpload.getInstance().createRequest();
            // localId is read again here and reduced to its URI path, the same conversion the
            // batch path applies to each entry.
            File file = new File(Uri.parse(param.optString("localId")).getPath());
            request.context(getContext())
                    .scope("jsbridge")
                    .file(file)
                    .fileType(UploadFileType.IMAGE)
                    .callbackOnUI(true);
            request.callback(new WDUploadCallback() {
                @Override
                public void onSuccess(@NonNull File originalFile, @NonNull UploadResult result) {
                    try {
                        String remoteUrl = result.getUrl();
                        JSONObject object = new JSONObject();
                        // Success returns {"serverId": remoteUrl}, a different shape from the
                        // batch reply.
                        object.put("serverId", remoteUrl);
                        callback.onSuccess(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(@NonNull File originalFile, @NonNull UploadException uploadException) {
                    Map<String, Object> status = new HashMap<>();
                    // Errors use the same code and message shape as the param error above, with
                    // the code taken from the upload exception.
                    status.put("code", uploadException.getCode());
                    status.put("message", uploadException.getMessage());
                    String result = JSON.toJSONString(status);
                    com.alibaba.fastjson.JSONObject jsonResult = JSON.parseObject(result);
                    callback.onFail(jsonResult.toString());
                }

                @Override
                public void onFinish(@NonNull File originalFile) {
                    if (isShowProgressTip) {
                        progressDialog.hide();
                    }
                }
            });
            if (isShowProgressTip) {
                request.progress(new WDUploadProgressListener() {
                    @Override
                    public void onProgress(long uploadedLength, long totalLength, float percent) {
                        if (isShowProgressTip) {
                            progressDialog.setMax((int) totalLength);
                            progressDialog.setProgress((int) uploadedLength);
                        }
                    }
                });
            }

            WDUpload.getInstance().uploadAsync(request);
            Log.d(TAG, "uploadImage: " + file + " " + isShowProgressTip);
        } catch (Exception e) {
            // Catches every exception raised during setup, not only JSON errors; in that case the
            // page gets no callback.
            e.printStackTrace();
        }
    }
}
