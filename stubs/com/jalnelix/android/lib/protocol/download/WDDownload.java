// Stand-in for the maker's download library: a GET over okhttp on a worker thread, written to the
// target file as one part; callbacks come on that thread. A failed or cancelled download leaves no
// file behind.
package com.jalnelix.android.lib.protocol.download;

import com.jalnelix.android.lib.client.core.cancellable.Cancellable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WDDownload {

    private static final WDDownload INSTANCE = new WDDownload();

    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static WDDownload getInstance() {
        return INSTANCE;
    }

    public Cancellable multiDownloadAsync(String url, final File target, final WDMultiDownloadCallback callback) {
        final Call call;
        try {
            call = client.newCall(new Request.Builder().url(url).build());
        } catch (final RuntimeException e) {
            executor.execute(() -> fail(target, callback, e));
            return () -> { };
        }
        executor.execute(() -> {
            try {
                long length = download(call, target, callback);
                callback.onPartSuccess(0, target, 0, length - 1);
                callback.onSuccess(target, length);
            } catch (Exception e) {
                fail(target, callback, e);
            }
        });
        return call::cancel;
    }

    private static void fail(File target, WDMultiDownloadCallback callback, Exception e) {
        target.delete();
        callback.onPartFail(0, e);
        callback.onFail(e);
    }

    private long download(Call call, File target, WDMultiDownloadCallback callback) throws IOException {
        long start = System.currentTimeMillis();
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            long total = response.body().contentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(target)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long speed = done * 1000 / Math.max(1, System.currentTimeMillis() - start);
                    callback.onPartDownloadProgress(0, done, total, speed / 1024f, speed);
                }
            }
            long speed = done * 1000 / Math.max(1, System.currentTimeMillis() - start);
            callback.onDownloadProgress(1, 1, speed / 1024f, speed);
            return done;
        }
    }
}
