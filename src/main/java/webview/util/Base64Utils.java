/*
 * Saves an image given as a base64 data URI into the JS bridge cache directory. saveBase64Image
 * checks the URI with isBase64DataUri, decodes the text after the first comma on the calling
 * thread, and writes the bytes on a one-thread executor. The target is a temp file named from the
 * current time, with a suffix taken from getImageExtension and pickExtension. Early failures reach
 * SaveCallback on the calling thread; write success or failure arrives on the worker thread.
 */
package webview.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.jalnelix.android.lib.instrument.thread.ShadowThreadPoolExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * base64保存图片工具
 *
 */

public class Base64Utils {
    public static boolean isBase64DataUri(String dataUri) {
        // The pattern must match the whole string, and "." does not match line terminators, so a
        // URI that contains line breaks is rejected.
        return !TextUtils.isEmpty(dataUri) && Pattern.matches("^(data:image/).*(;base64).*?$", dataUri);
    }

    private static String getImageExtension(String dataUri) {
        String result = "";
        if (isBase64DataUri(dataUri)) {
            // The lazy group takes the text between data:image/ and the first ;base64. Example:
            // data:image/png;base64,AAAA gives png.
            Matcher m = Pattern.compile("^data:image/(.*?);base64").matcher(dataUri);
            if (m.find()) {
                result = m.group(1);
            }
        }
        return result;
    }

    /**
     * 将base64图片写入文件
     */
    public static void saveBase64Image(Context context, final String dataUri, final SaveCallback callback) {
        if (!isBase64DataUri(dataUri)) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        // Only parts[1], the text between the first and second comma, is decoded. With no comma,
        // rawBase64 is null, decodeBase64 returns null and the caller gets onFailure.
        String[] parts = dataUri.split(",");
        String rawBase64 = parts.length > 1 ? parts[1] : null;
        final byte[] imageBytes = decodeBase64(rawBase64);
        if (imageBytes == null) {
            JsBridgeLogger.logWithTag("Base64Utils", "imageBytes is null after Base64 decode");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        // The directory is resolved on the calling thread, where the Context is used, and only the
        // File reaches the worker.
        final File imageDir = CacheDirProvider.getJsBridgeCacheDir(context);
        // A new pool is built for each save: one thread, a queue of 1024 and an abort policy.
        ExecutorService executor = ShadowThreadPoolExecutor.newOptimizedThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1024),
                new JSBridgeThreadFactory("SAVE-IMAGE"),
                new ThreadPoolExecutor.AbortPolicy(),
                "\u200bcom.qualator.lib.wdjsbridge.util.Base64Utils"

        );
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Uri uri = createImageFile(dataUri, imageDir);
                if (uri != null && uri.getPath() != null) {
                    try {
                        FileOutputStream fos = new FileOutputStream(uri.getPath());
                        fos.write(imageBytes);
                        fos.flush();
                        fos.close();
                        if (callback != null) {
                            callback.onSuccess(uri.getPath());
                        }
                    } catch (Exception e) {
                        JsBridgeLogger.logWithTag("Base64Utils", "failed to write imageBytes");
                        if (callback != null) {
                            callback.onFailure();
                        }
                        e.printStackTrace();
                    }
                } else {
                    JsBridgeLogger.logWithTag("Base64Utils", "image file uri is null");
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

            }
        });
        // shutdown does not cancel the task already submitted; it lets it finish and then lets the
        // worker thread end.
        executor.shutdown();
    }

    private static Uri createImageFile(String dataUri, File dir) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.CHINA);
        String ext = getImageExtension(dataUri);
        ext = pickExtension(ext, "");
        File imageDir = new File(dir, "image");
        // mkdirs also creates jsbridge_cache itself if CacheDirProvider could not create it.
        if (!imageDir.exists() && !imageDir.mkdirs()) {
            JsBridgeLogger.logWithTag("Base64Utils", "mkdir() return false:" + imageDir);
            return null;

        }
        File imageFile;
        try {
            // createTempFile needs the dot in the suffix: png becomes .png, while an unrecognized
            // subtype picked as "" becomes just ".".
            if (!ext.startsWith(".")) {
                ext = "." + ext;
            }
            // createTempFile inserts a generated part between prefix and suffix, so two saves in
            // the same second do not collide.
            imageFile = File.createTempFile(formatter.format(new Date()), ext, imageDir);
        } catch (IOException ex) {
            JsBridgeLogger.logWithTag("Base64Utils", "create tmp file failed");
            ex.printStackTrace();
            return null;
        }
        return Uri.fromFile(imageFile);
    }

    private static String pickExtension(String ext, String def) {
        // Matches by suffix, checking jpg, jpeg, png, then empty, then gif. Only all-lower or
        // all-upper case matches, so x-png gives png but Png falls to def.
        if (ext.endsWith("jpg") || ext.endsWith("JPG")) {
            ext = "jpg";
        } else if (!ext.endsWith("jpeg") && !ext.endsWith("JPEG")) {
            if (!ext.endsWith("png") && !ext.endsWith("PNG")) {
                if (!TextUtils.isEmpty(ext)) {
                    if (!ext.endsWith("gif") && !ext.endsWith("GIF")) {
                        ext = def;
                    } else {
                        ext = "gif";
                    }
                } else {
                    ext = "";
                }
            } else {
                ext = "png";
            }
        } else {
            ext = "jpeg";
        }

        return ext;
    }


    public static byte[] decodeBase64(String input) {
        if (input == null) {
            return null;
        }
        try {
            // NO_WRAP decoding; malformed input that makes Base64.decode throw
            // IllegalArgumentException yields null instead.
            return Base64.decode(input, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }


    public interface SaveCallback {
        void onFailure();

        void onSuccess(String path);
    }
}
