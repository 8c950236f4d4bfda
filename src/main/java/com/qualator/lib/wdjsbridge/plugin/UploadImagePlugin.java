/*
 * Bridges a web page's "uploadImage" call to the upload library. handle parses the control,
 * compress and data objects into fields and shows a horizontal progress dialog. It then either
 * saves a base64 image to a temporary file or gathers local image files, and submits a single or
 * batch upload request. Both request builders use matching success, error, finish and progress
 * handlers that drive the dialog and report to the stored callback as JSON with a "result" array.
 * The fields are shared instance state, so each handle call overwrites the previous call's values.
 * A CompressTransformer, built when any compress value is non-zero, is handed to the request to
 * produce a compressed JPEG copy of each file.
 */
package com.qualator.lib.wdjsbridge.plugin;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalnelix.android.lib.imagecompress.VDImageCompress;
import com.jalnelix.android.lib.imagecompress.base.request.CompressOptions;
import com.jalnelix.android.lib.imagecompress.base.request.CompressRequest;
import com.jalnelix.android.lib.imagecompress.base.result.CompressResult;
import com.jalnelix.android.lib.imagecompress.jpeg.JpegCompressOptions;
import com.jalnelix.android.lib.protocol.upload.FileTransformer;
import com.jalnelix.android.lib.protocol.upload.UploadException;
import com.jalnelix.android.lib.protocol.upload.UploadFileType;
import com.jalnelix.android.lib.protocol.upload.UploadResult;
import com.jalnelix.android.lib.protocol.upload.WDUpload;
import com.jalnelix.android.lib.protocol.upload.WDUploadBatchCallback;
import com.jalnelix.android.lib.protocol.upload.WDUploadCallback;
import com.jalnelix.android.lib.protocol.upload.WDUploadProgressListener;
import com.jalnelix.android.lib.protocol.upload.WDUploadRequest;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.interfaces.IExtCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import webview.util.Base64Utils;

/**
 * UploadImagePlugin
 * <p>
 * 上传图片 api
 */
public class UploadImagePlugin extends AbsPlugin {

    /**
     * Kept from the latest handle call; every success and failure report, including those from the
     * asynchronous upload handlers, goes to it.
     */
    private ICallback callback;

    // control
    private String scope; //模块
    private UploadFileType fileType; // 文件类型
    private boolean forceUnAdjust;
    private boolean forcePrivate; //是否上传到私有目录

    // compress
    private int compressSize; //单位 kb
    /**
     * Together with compressSize, all three being 0 means no transformer is created and files are
     * uploaded as they are.
     */
    private int compressWidth;
    private int compressHeight;

    /**
     * Created on each handle call before the data is parsed, so every later exit path (empty file
     * list, failed base64 save, upload finish) has a dialog to close.
     */
    private ProgressDialog progressDialog;
    /**
     * Rebuilt by parseData on every call; holds the local files to upload when no base64 string is
     * given.
     */
    private List<File> files = new ArrayList<>();

    public UploadImagePlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("uploadImage");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject params, ICallback callback) {
        //解析参数,存储 & 启动上传任务
        this.callback = callback;
        // Any of these may be null: parseControl rejects a null control object, a null compress
        // object keeps the previous compress values, and a null data object leads to an empty file
        // list.
        JSONObject controlObj = params.optJSONObject("control");
        JSONObject compressObj = params.optJSONObject("compress");
        JSONObject dataObj = params.optJSONObject("data");

        // control
        if (!parseControl(controlObj)) {
            // Code -500001 covers both a missing control object and an empty scope.
            reportFailure(-500001, "scope can not be null");
            return;
        }
        //compress
        parseCompress(compressObj);

        //progressBar
        if (getActivity() == null) {
            // The dialog needs an activity, so the request fails with -500004 here, before any
            // file is read.
            reportFailure(-500004, "activity can not be null");
            return;
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Passing null removes the count text next to the bar, so only the bar itself is shown.
        progressDialog.setProgressNumberFormat(null);
        progressDialog.show();

        Log.e("UploadImagePlugin", "handle");
        //data
        int dataType = parseData(dataObj);
        // parseData returns 1 only for a non-empty base64 string, so dataObj is non-null on this
        // branch; every other case, including a null data object, goes to startUpload, which
        // reports -500003 when no files were found.
        if (dataType == 1) {
            uploadBase64(dataObj.optString("base64"));
        } else {
            startUpload();
        }
    }

    /**
     * 发起上传操作
     */
    private void startUpload() {
        // The transformer is skipped only when size, width and height are all 0; for example
        // compress {"width":800} gives size 200, width 800, height 0 and so creates one.
        FileTransformer compressTransformer = null;
        if (!(compressSize == 0 && compressWidth == 0 && compressHeight == 0)) {
            compressTransformer = new CompressTransformer(getContext(), compressSize, compressWidth, compressHeight);
        }

        // One file uses the single-file callback and more than one the batch callback; both report
        // their results as a list, so the web side always sees an array.
        if (files.size() == 1) {
            WDUploadRequest request = createSingleRequest(scope, fileType, files.get(0), forceUnAdjust, forcePrivate, compressTransformer);
            WDUpload.getInstance().uploadAsync(request);
        } else if (files.size() > 1) {
            WDUploadRequest request = createBatchRequest(scope, fileType, files, forceUnAdjust, forcePrivate, compressTransformer);
            WDUpload.getInstance().uploadBatchAsync(request);
        } else {
            // Nothing was submitted, so no finish handler will run and the dialog is dismissed
            // here.
            progressDialog.dismiss();
            reportFailure(-500003, "images can not be null");
        }
    }

    private WDUploadRequest createBatchRequest(final String scope, UploadFileType fileType, final List<File> files, boolean forceUnAdjust, boolean forcePrivate,
                                               FileTransformer compressTransformer) {
        // Builds one request for all files; callbackOnUI(true) asks for the handlers on the UI
        // thread, which the dialog updates in them rely on.
        WDUploadRequest uploadRequest = WDUpload.getInstance().createRequest();

        uploadRequest
                .context(getContext())
                .scope(scope)
                .fileType(fileType)
                .forceUnAdjust(forceUnAdjust)
                .forcePrivate(forcePrivate)
                .callbackOnUI(true)
                .files(files)
                .transformer(compressTransformer)
                .batchCallback(new WDUploadBatchCallback() {
                    @Override
                    public void onBatchSuccess(List<File> files, List<UploadResult> results) {
                        // One JSON entry is produced per UploadResult, in the order the list holds
                        // them.
                        notifySuccess(results);
                        for (UploadResult result : results) {
                            Log.e("UploadImagePlugin", "cdn url:" + result.getUrl());
                        }
                    }

                    @Override
                    public void onBatchError(List<File> files, File currentFile, UploadException e) {
                        //直接返回异常
                        reportUploadFailure(e);
                    }

                    @Override
                    public void onBatchFinish(List<File> files) {
                        // The finish handler closes the dialog after success and after error
                        // alike.
                        progressDialog.hide();
                        Log.e("UploadImagePlugin", "onBatchFinish");
                    }
                }).progress(new WDUploadProgressListener() {
            @Override
            public void onProgress(long uploadedLength, long totalLength, float percent) {
                // Max and progress come straight from each event's lengths, e.g. 51200 of 204800
                // bytes shows the bar a quarter full.
                progressDialog.setMax((int) totalLength);
                progressDialog.setProgress((int) uploadedLength);
                Log.e("UploadImagePlugin", "uploadedLength" + uploadedLength + " totalLength:" + totalLength + " percent:" + percent);
            }
        });

        return uploadRequest;
    }

    private WDUploadRequest createSingleRequest(final String scope, UploadFileType fileType, File file, boolean forceUnAdjust, boolean forcePrivate,
                                                FileTransformer compressTransformer) {
        // Same settings as the batch request but for one file; used both for a single path and for
        // the file saved from base64.
        WDUploadRequest uploadRequest = WDUpload.getInstance().createRequest();

        uploadRequest
                .context(getContext())
                .scope(scope)
                .fileType(fileType)
                .forceUnAdjust(forceUnAdjust)
                .forcePrivate(forcePrivate)
                .callbackOnUI(true)
                .file(file)
                .transformer(compressTransformer)
                .callback(new WDUploadCallback() {
                    @Override
                    public void onSuccess(File curFile, UploadResult result) {
                        // The single result is wrapped in a list so the reply has the same
                        // "result" array shape as a batch.
                        List<UploadResult> results = new ArrayList<>();
                        results.add(result);
                        notifySuccess(results);
                        Log.e("UploadImagePlugin", "cdn url:" + result.getUrl());
                    }

                    @Override
                    public void onError(File curFile, UploadException e) {
                        reportUploadFailure(e);
                    }

                    @Override
                    public void onFinish(File curFile) {
                        Log.e("UploadImagePlugin", "onBatchFinish");
                        progressDialog.hide();
                    }
                }).progress(new WDUploadProgressListener() {
            @Override
            public void onProgress(long uploadedLength, long totalLength, float percent) {
                progressDialog.setMax((int) totalLength);
                progressDialog.setProgress((int) uploadedLength);
                Log.e("UploadImagePlugin", "uploadedLength" + uploadedLength + " totalLength:" + totalLength + " percent:" + percent);
            }
        });
        return uploadRequest;
    }

    /**
     * 解析参数
     * {
     * "scope":"",
     * "fileType":"image",
     * "unadjust":0|1,
     * "private":0|1
     * }
     */
    private boolean parseControl(JSONObject controlObj) {
        // Returns false when the control object is missing or its scope is empty, which handle
        // reports as -500001; in that case the other control fields keep their earlier values.
        if (controlObj == null) {
            return false;
        }
        scope = controlObj.optString("scope");
        if (TextUtils.isEmpty(scope)) {
            return false;
        }
        // Every fileType value, including an absent one, sets UploadFileType.IMAGE.
        String fileTypeValue = controlObj.optString("fileType");
        if ("image".equals(fileTypeValue)) {
            fileType = UploadFileType.IMAGE;
        } else {
            fileType = UploadFileType.IMAGE;
        }

        // Each flag is true only for the number 1; an absent key, 0 or any other number gives
        // false.
        forceUnAdjust = controlObj.optInt("unadjust", 0) == 1;
        forcePrivate = controlObj.optInt("private", 0) == 1;
        return true;
    }

    /**
     * 解析压缩参数
     * {
     * "size": "",
     * "width": "",
     * "height": ""
     * }
     */
    private void parseCompress(JSONObject compressObj) {
        // Missing keys give size 200 and width and height 0; with no compress object at all, the
        // three fields keep their values from an earlier call, starting at 0.
        if (compressObj != null) {
            compressSize = compressObj.optInt("size", 200);
            compressWidth = compressObj.optInt("width");
            compressHeight = compressObj.optInt("height");
        }
    }

    /**
     * 解析数据结构
     * {
     * "images":[],
     * "base64":""
     * }
     * base64优先级更高,如果有 base64 就忽略 images;
     *
     * @return 1 表示单个base64
     */
    private int parseData(JSONObject dataObj) {
        // The list is replaced before any early return, so files from an earlier call never carry
        // into this one.
        files = new ArrayList<>();
        if (dataObj == null) {
            return 0;
        }
        //优先解析 base64
        String base64Data = dataObj.optString("base64");
        // A non-empty base64 string wins and the images array is not read at all.
        if (!TextUtils.isEmpty(base64Data)) {
            return 1;
        }

        //解析图片路径
        JSONArray imageArray = dataObj.optJSONArray("images");
        if (imageArray != null && imageArray.length() > 0) {
            try {
                for (int i = 0; i < imageArray.length(); i++) {
                    String imagePath = imageArray.getString(i);
                    if (!TextUtils.isEmpty(imagePath)) {
                        if (imagePath.startsWith("file://")) {
                            imagePath = imagePath.replace("file://", "");
                        }
                        files.add(new File(imagePath));
                    }
                }
            } catch (JSONException e) {
                // If an entry cannot be read as a string the loop stops, and the files added
                // before it are still uploaded.
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * 1.保存base64成临时文件
     * 2.使用临时文件上传
     */
    private void uploadBase64(String base64Data) {
        // Saving and uploading are asynchronous: the upload starts only from onSuccess with the
        // saved local path, and the transformer is built there from the same compress fields as in
        // startUpload.
        Base64Utils.saveBase64Image(getActivity(), base64Data, new Base64Utils.SaveCallback() {
            @Override
            public void onSuccess(String localPath) {
                FileTransformer compressTransformer = null;
                if (!(compressSize == 0 && compressWidth == 0 && compressHeight == 0)) {
                    compressTransformer = new CompressTransformer(getContext(), compressSize, compressWidth, compressHeight);
                }
                WDUploadRequest uploadRequest = createSingleRequest(scope, fileType, new File(localPath), forceUnAdjust, forcePrivate, compressTransformer);
                WDUpload.getInstance().uploadAsync(uploadRequest);
            }

            @Override
            public void onFailure() {
                // A failed save ends the request with -500002 and closes the dialog, since no
                // upload will run.
                progressDialog.dismiss();
                reportFailure(-500002, "base64 decode failed");
            }
        });
    }

    private void notifySuccess(List<UploadResult> result) {
        // With no callback stored the results are dropped.
        if (callback == null) {
            return;
        }
        callback.onSuccess(resultsToJson(result));
    }

    /**
     * Produces {"result":[...]} with one object per upload holding code, message, url, innerUrl
     * and traceId; on an exception it is printed and the partly built object is returned.
     */
    private JSONObject resultsToJson(List<UploadResult> results) {
        JSONObject obj = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (UploadResult result : results) {
                array.put(resultToJson(result));
            }
            obj.put("result", array);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    private JSONObject resultToJson(UploadResult uploadResult) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", uploadResult.getCode());
            obj.put("message", uploadResult.getMessage());
            obj.put("url", uploadResult.getUrl());
            obj.put("innerUrl", uploadResult.getInnerUrl());
            obj.put("traceId", uploadResult.getTraceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    private void reportFailure(int code, String msg) {
        // Failures are delivered only to an IExtCallback; a plain ICallback receives nothing for
        // them.
        if (callback instanceof IExtCallback) {
            IExtCallback extCallback = (IExtCallback) callback;
            extCallback.onFail(errorResultToJson(code, msg), "failed");
        }
    }

    private void reportUploadFailure(UploadException e) {
        if (callback instanceof IExtCallback) {
            IExtCallback extCallback = (IExtCallback) callback;
            extCallback.onFail(exceptionResultToJson(e), "failed");
        }
    }

    /**
     * Wraps one error in the same {"result":[...]} envelope used for successes, so the web side
     * reads both the same way.
     */
    private JSONObject errorResultToJson(int code, String msg) {
        JSONObject obj = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            array.put(buildErrorJson(code, msg));
            obj.put("result", array);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    private JSONObject exceptionResultToJson(UploadException e) {
        JSONObject obj = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            array.put(exceptionToJson(e));
            obj.put("result", array);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return obj;
    }

    private JSONObject exceptionToJson(UploadException exception) {
        // A null exception is reported as code 99999 with message "unknown".
        if (exception != null) {
            return buildJson(exception.getCode(), exception.getMessage(), exception.getTraceId(), exception.getCurrentFile());
        } else {
            return buildErrorJson(99999, "unknown");
        }
    }

    private JSONObject buildErrorJson(int code, String msg) {
        return buildJson(code, msg, null, null);
    }

    /**
     * Builds an object with code, message and traceId; org.json drops a key whose value is null,
     * so error codes from buildErrorJson carry no traceId.
     */
    private JSONObject buildJson(int code, String message, String traceId, File curFile) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
            obj.put("message", message);
            obj.put("traceId", traceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    /**
     * Implements the upload library's FileTransformer: transform makes a compressed copy of a
     * file, and cleanup deletes that copy afterwards while leaving the source in place.
     */
    public class CompressTransformer implements FileTransformer {
        private int maxFileSize;
        private int maxWidth;
        private int maxHeight;
        private Context context;

        public CompressTransformer(Context context, int maxFileSize, int maxWidth, int maxHeight) {
            this.context = context;
            // Kilobytes are turned into bytes, e.g. the default 200 becomes 204800.
            this.maxFileSize = maxFileSize * 1024;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        @Override
        public File transform(File source) {
            // The copy goes into the source's directory under a random UUID name, so repeated
            // compressions of one file never overwrite each other.
            String name = buildOutputName(source);
            CompressOptions.Builder optionsBuilder = new JpegCompressOptions.Builder()
                    .maxFileSize(maxFileSize)
                    .maxHeight(maxHeight)
                    .maxWidth(maxWidth);
            CompressRequest compressRequest = CompressRequest.from(source).setCompressOptions(optionsBuilder.build())
                    .setOutPath(new File(source.getParent(), name).getAbsolutePath(), true);
            // Compression runs synchronously on the calling thread; on failure or with no output
            // path the source file is returned unchanged.
            CompressResult compressResult = VDImageCompress.with(context).addRequest(compressRequest).compressSingleSync();

            String outPath = compressResult.getOutputPath();
            return compressResult.isSuccess() && outPath != null ? new File(outPath) : source;
        }

        @Override
        public void cleanup(File source, File transformed) {
            // Nothing is deleted when no copy was made or when transform handed back the source
            // itself.
            if (transformed == null) {
                return;
            }
            if (TextUtils.equals(source.getAbsolutePath(), transformed.getAbsolutePath())) {
                return;
            }

            // Deletion is tried again if the first attempt fails, and as a last resort the file is
            // marked for deletion when the VM exits.
            if (transformed.exists() && !transformed.delete()) {
                if (!transformed.delete()) {
                    transformed.deleteOnExit();
                }
            }
        }


        private String buildOutputName(File source) {
            return "jsbridge_compress" + UUID.randomUUID();
        }
    }
}
