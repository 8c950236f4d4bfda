// Stand-in for the maker's upload library: each file is POSTed as multipart form data (scope,
// fileType, unadjust, private, file) to <base>/upload over okhttp, where <base> is the system
// property "wd.upload.baseUrl" (default http://localhost:8080). The server answers JSON
// {"code":0,"message":..,"url":..,"innerUrl":..,"traceId":..}; a non-zero code, an HTTP error
// status or a network failure (-1) becomes an UploadException.
package com.jalnelix.android.lib.protocol.upload;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class WDUpload {

    private static final WDUpload INSTANCE = new WDUpload();

    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static WDUpload getInstance() {
        return INSTANCE;
    }

    public WDUploadRequest createRequest() {
        return new WDUploadRequest();
    }

    public void uploadAsync(final WDUploadRequest request) {
        executor.execute(() -> {
            final File file = request.files.get(0);
            try {
                final UploadResult result = upload(request, file);
                post(request, () -> request.callback.onSuccess(file, result));
            } catch (final UploadException e) {
                post(request, () -> request.callback.onError(file, e));
            }
            post(request, () -> request.callback.onFinish(file));
        });
    }

    public void uploadBatchAsync(final WDUploadRequest request) {
        executor.execute(() -> {
            final List<UploadResult> results = new ArrayList<>();
            try {
                for (File file : request.files) {
                    results.add(upload(request, file));
                }
                post(request, () -> request.batchCallback.onBatchSuccess(request.files, results));
            } catch (final UploadException e) {
                post(request, () -> request.batchCallback.onBatchError(request.files, e.getCurrentFile(), e));
            }
            post(request, () -> request.batchCallback.onBatchFinish(request.files));
        });
    }

    private UploadResult upload(final WDUploadRequest request, File source) throws UploadException {
        File file = request.transformer != null ? request.transformer.transform(source) : source;
        try {
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("scope", String.valueOf(request.scope))
                    .addFormDataPart("fileType", request.fileType.name().toLowerCase())
                    .addFormDataPart("unadjust", request.forceUnAdjust ? "1" : "0")
                    .addFormDataPart("private", request.forcePrivate ? "1" : "0")
                    .addFormDataPart("file", source.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), file))
                    .build();
            String base = System.getProperty("wd.upload.baseUrl", "http://localhost:8080").replaceAll("/+$", "");
            try (Response response = client.newCall(new Request.Builder().url(base + "/upload").post(body).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new UploadException(response.code(), response.message(), null, source);
                }
                JSONObject json = new JSONObject(response.body().string());
                String traceId = json.optString("traceId", null);
                if (json.optInt("code") != 0) {
                    throw new UploadException(json.optInt("code"), json.optString("message"), traceId, source);
                }
                final long length = file.length();
                if (request.progress != null) {
                    post(request, () -> request.progress.onProgress(length, length, 100f));
                }
                return new UploadResult(0, json.optString("message"), json.optString("url", null),
                        json.optString("innerUrl", null), traceId);
            }
        } catch (UploadException e) {
            throw e;
        } catch (Exception e) {
            throw new UploadException(-1, e.getMessage(), null, source);
        } finally {
            if (request.transformer != null) {
                request.transformer.cleanup(source, file);
            }
        }
    }

    private void post(WDUploadRequest request, Runnable runnable) {
        if (request.callbackOnUI) {
            new Handler(Looper.getMainLooper()).post(runnable);
        } else {
            runnable.run();
        }
    }
}
