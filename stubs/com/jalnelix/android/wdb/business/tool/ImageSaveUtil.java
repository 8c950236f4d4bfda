// Stand-in for the buyer app's image saving: a file in the public Pictures folder, and the
// download of a URL into a file over HTTP (okhttp), reported on the main thread.
package com.jalnelix.android.wdb.business.tool;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ImageSaveUtil {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    public interface DownloadCallback {
        void onProgress(float progress);

        void onSuccess(String fileName);

        void onFailure(Throwable t);

        void onCancel();
    }

    public static Uri getPictureUri(Context context, String name, String suffix) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return null;
        }
        return Uri.fromFile(new File(dir, name + (suffix.startsWith(".") ? suffix : "." + suffix)));
    }

    public static void downloadImageAsync(Context context, String url, boolean notifyGallery, DownloadCallback callback) {
        String suffix = MimeTypeMap.getFileExtensionFromUrl(url);
        Uri uri = getPictureUri(context, String.valueOf(System.currentTimeMillis()),
                suffix.isEmpty() ? "jpg" : suffix);
        if (uri == null) {
            callback.onFailure(new IOException("external storage not available"));
            return;
        }
        downloadImageAsync(context, url, uri.getPath(), notifyGallery, callback);
    }

    public static void downloadImageAsync(final Context context, String url, final String path,
                                          final boolean notifyGallery, final DownloadCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onFailure(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    File file = new File(path);
                    Files.copy(r.body().byteStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    if (notifyGallery) {
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    }
                    main.post(() -> callback.onSuccess(path));
                } catch (IOException e) {
                    main.post(() -> callback.onFailure(e));
                }
            }
        });
    }
}
