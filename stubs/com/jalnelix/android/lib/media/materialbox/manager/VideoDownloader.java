// Stand-in for the maker's media library (video download): HTTP GET (okhttp) into the public
// Movies folder, reported on the main thread; status -3 when storage may not be written.
package com.jalnelix.android.lib.media.materialbox.manager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import com.fenvolin.Globals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VideoDownloader {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    public interface Listener2 {
        void onDownloadedLocal(Uri uri);

        void onFail(int status, String message);

        void onDownloading(int progress);

        void onDownloaded(String absolutePath);
    }

    public static void download(String url, final boolean notifyGallery, final Listener2 listener) {
        final Context context = Globals.getApplication();
        final Handler main = new Handler(Looper.getMainLooper());
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            main.post(() -> listener.onFail(-3, "no storage access"));
            return;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        String suffix = MimeTypeMap.getFileExtensionFromUrl(url);
        final File file = new File(dir, System.currentTimeMillis() + "." + (suffix.isEmpty() ? "mp4" : suffix));
        CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onFail(-1, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new IOException("cannot create " + dir);
                    }
                    long total = r.body().contentLength();
                    long done = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = r.body().byteStream(); OutputStream out = Files.newOutputStream(file.toPath())) {
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (total > 0) {
                                final int progress = (int) (done * 100 / total);
                                main.post(() -> listener.onDownloading(progress));
                            }
                        }
                    }
                    if (notifyGallery) {
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    }
                    main.post(() -> {
                        listener.onDownloaded(file.getAbsolutePath());
                        listener.onDownloadedLocal(Uri.fromFile(file));
                    });
                } catch (IOException e) {
                    file.delete();
                    main.post(() -> listener.onFail(-1, e.getMessage()));
                }
            }
        });
    }
}
