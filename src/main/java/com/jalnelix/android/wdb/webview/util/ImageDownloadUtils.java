/*
 * Saves an image either to the gallery or to a temporary file in the app's external cache, taking
 * either a base64 data URI or a download URL. saveImageData asks for storage permission only for
 * gallery saves. saveImageDataWithPermission then decodes data URIs and writes the bytes in a task
 * posted to VExecutorManager's main executor, or hands URLs to ImageSaveUtil.downloadImageAsync.
 * Outcomes are reported through SaveCallback; error toasts appear only for gallery saves with
 * showToast set. The suffix helpers pick the file extension, from the MIME subtype for data URIs
 * and from the URL path otherwise.
 */
package com.jalnelix.android.wdb.webview.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fenvolin.lib.utils.StringUtils;
import com.fenvolin.util.FilePathUtil;
import com.fenvolin.util.MediaFileCompatUtil;
import com.jalnelix.android.lib.adapter.VDBase64Decoder;
import com.jalnelix.android.lib.executor.VExecutorManager;
import com.jalnelix.android.wdb.business.tool.ImageSaveUtil;
import com.jalnelix.android.wdb.business.tool.PathUtil;
import com.jalnelix.android.wdb.business.tool.PermissionHelper;
import com.qualator.framework.annotation.Export;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Export
public class ImageDownloadUtils {

    /**
     * True only for strings that start with "data:image/" and contain ";base64" somewhere; the
     * payload itself is not checked.
     */
    public static boolean isImageString(String imgStr) {
        return !TextUtils.isEmpty(imgStr) && Pattern.matches("^(data:image/).*(;base64).*?$", imgStr);
    }

    public static String getImageSuffix(String imgStr) {
        if (isImageString(imgStr)) {
            // The lazy group stops at the first ";base64": "data:image/png;base64,..." gives "png"
            // and "data:image/svg+xml;base64,..." gives "svg+xml"; anything else gives "".
            Pattern pattern = Pattern.compile("^data:image/(.*?);base64");
            Matcher matcher = pattern.matcher(imgStr);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return "";
    }

    /**
     * It can be called on the caller's thread for early failures, or from the executor task or the
     * download callback otherwise.
     */
    public interface SaveCallback {
        void onSuccess(String path);

        void onError(String errorMsg);
    }

    public static void saveImageData(Context context, String imgData, SaveCallback callback) {
        // Defaults to a gallery save with toasts.
        saveImageData(context, imgData, false, true, callback);
    }

    public static void saveImageData(Context context, String imgData, boolean isTemp, boolean showToast, SaveCallback callback) {
        // Temporary saves skip the permission request and start writing straight away.
        if (isTemp){
            saveImageDataWithPermission(context, imgData, true, showToast, callback);
            return;
        }

        new PermissionHelper.Builder()
                .permission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .deniedTip("已禁止使用存储权限，如需正常使用请到设置中更改")
                .neverAskTip(true, "请在设置中开启存储空间权限，以正常保存图片")
                .build()
                .prepare(context, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        saveImageDataWithPermission(context, imgData, isTemp, showToast, callback);
                    }

                    // On denial or never-ask-again, neither SaveCallback method is invoked.
                    @Override
                    public void onDenied() {
                        //NO OP
                    }

                    @Override
                    public void onNeverAskAgain() {
                        // NO OP
                    }
                });
    }

    private static void saveImageDataWithPermission(final Context context, final String imgData, final boolean isTemp, final boolean showToast, final SaveCallback callback) {
        // activity is used for toasts, URI creation and the media scan broadcast, while context is
        // used for file and content resolver access.
        final Activity activity = CommonUtils.getActivityFromContext(context);
        if (ImageDownloadUtils.isImageString(imgData)) {
            // The base64 payload is whatever follows the first comma of the data URI; without one
            // (or with nothing after it) there are no bytes.
            String[] imgParts = imgData.split(",");
            VDBase64Decoder decoder = new VDBase64Decoder();
            // Decoding runs on the calling thread; only URI creation and the write are posted to
            // the executor.
            final byte[] imgBytes = imgParts.length > 1 ? decoder.decode(imgParts[1]) : null;
            if (imgBytes == null) {
                if (!isTemp && showToast){
                    Toast.makeText(activity, "保存失败！", Toast.LENGTH_LONG).show();
                }
                if (callback != null){
                    callback.onError("base64解码失败，保存失败！");
                }
                return;
            }

            VExecutorManager.INSTANCE.main().execute(new Runnable() {
                @Override
                public void run() {
                    BufferedOutputStream bos;
                    FileOutputStream fos;
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.CHINA);
                    // The MIME subtype is mapped to a known extension: "png" stays "png", while
                    // "svg+xml" or an empty subtype falls back to "jpg".
                    String suffix = getSuffixByOriSuffix(getImageSuffix(imgData), "jpg");
                    Uri uri;
                    if (!isTemp){
                        // Both targets are named from the current time to the second; temp files
                        // also get random characters from File.createTempFile.
                        uri = ImageSaveUtil.getPictureUri(activity, formatter.format(new Date()), suffix);
                    }else{
                        uri = createLocalTmpFile(activity, formatter.format(new Date()), suffix);
                    }
                    if (uri == null){
                        if (!isTemp && showToast){
                            Toast.makeText(activity, "外置存储不可用，保存失败！", Toast.LENGTH_LONG).show();
                        }
                        if (callback != null){
                            callback.onError("外置存储不可用，保存失败！");
                        }
                        return;
                    }
                    try {
                        // On Android 10 and later, a path outside the app's private storage is
                        // written through a MediaStore entry in Pictures built from the path's
                        // directory and name. Private paths, and every path on older versions, are
                        // written directly as a file.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !FilePathUtil.isPrivateFile(context, uri.getPath())) {
                            Uri imageUri = MediaFileCompatUtil.Create.createImageContentUriInPictures(context, PathUtil.getPicDir(uri.getPath()), PathUtil.getNameFormPath(uri.getPath()));
                            try {
                                bos = new BufferedOutputStream(context.getContentResolver().openOutputStream(imageUri));
                                try {
                                    bos.write(imgBytes);
                                    bos.flush();
                                } finally {
                                    bos.close();
                                }
                                if (showToast)
                                    Toast.makeText(activity, String.format("图片已保存到相册，图片在：%s", PathUtil.getPicturePath(context, imageUri, null, null)), Toast.LENGTH_LONG).show();
                                if (callback != null) callback.onSuccess(PathUtil.getPicturePath(context, imageUri, null, null));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                // The catch below reports the failure.
                                throw e;
                            }
                        }else{
                            fos = new FileOutputStream(uri.getPath());
                            try {
                                fos.write(imgBytes);
                                fos.flush();
                            } finally {
                                fos.close();
                            }
                            // Only gallery saves send a media scan broadcast; temp files are not
                            // announced.
                            if (!isTemp){
                                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                                activity.sendBroadcast(mediaScanIntent);
                                if (showToast)
                                    Toast.makeText(activity, String.format("图片已保存到相册，图片在：%s", uri.getPath()), Toast.LENGTH_LONG).show();
                            }
                            if (callback != null) callback.onSuccess(uri.toString());
                        }
                    } catch (Exception e) {
                        if (!isTemp && showToast){
                            Toast.makeText(activity, "保存失败！", Toast.LENGTH_LONG).show();
                        }
                        if (callback != null) callback.onError("保存过程发生异常，保存失败！");
                        e.printStackTrace();
                    }
                }
            });
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.CHINA);
            // URL suffixes keep their leading dot (".png") while the default "jpg" has none;
            // createLocalTmpFile accepts either form.
            String suffix = getSuffixByUrl(imgData, "jpg");
            Uri uri;
            if (!isTemp){
                uri = ImageSaveUtil.getPictureUri(activity, formatter.format(new Date()), suffix);
            }else{
                uri = createLocalTmpFile(activity, formatter.format(new Date()), suffix);
            }
            // Unlike the data URI branch, this failure shows no toast.
            if (uri == null) {
                if (callback != null) callback.onError("External storage not found");
                return;
            }
            // !isTemp is passed as the fourth argument; the callback ignores progress and reports
            // a cancelled download as an error.
            ImageSaveUtil.downloadImageAsync(activity, imgData, uri.getPath(), !isTemp, new ImageSaveUtil.DownloadCallback() {
                @Override
                public void onProgress(float progress) {
                }

                @Override
                public void onSuccess(String fileName) {
                    if (callback != null) callback.onSuccess(fileName);
                    if (!isTemp && showToast)
                        Toast.makeText(activity, String.format("图片已保存到相册，图片在：%s", fileName), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(Throwable t) {
                    if (callback != null) callback.onError("保存失败！" + t.getMessage());
                    if (!isTemp && showToast)
                        Toast.makeText(activity, "保存失败！", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancel() {
                    if (callback != null) callback.onError("保存被取消！");
                    if (!isTemp && showToast)
                        Toast.makeText(activity, "保存失败！", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public static Uri createLocalTmpFile(Context context, String prefix, String suffix){
        File parent = ImageUtils.getTempImageDir(context);

        if (!parent.exists() && !parent.mkdirs()) {
            Log.e("ImageSaveUtil", "mkdirs() return false: " + parent);
            return null;
        }

        File localFile;
        try {
            // Normalises the suffix to start with a dot: "jpg" becomes ".jpg" and ".gif" is kept.
            String realSuffix = suffix.startsWith(".") ? suffix : "." + suffix;
            // createTempFile needs a prefix of at least three characters, which the timestamp
            // names passed from this class meet.
            localFile = File.createTempFile(prefix, realSuffix, parent);
        } catch (IOException e) {
            Log.e("ImageSaveUtil", "create tmp file");
            e.printStackTrace();
            return null;
        }

        return Uri.fromFile(localFile);
    }
    
    /**
     * Matches by ending, in all-lowercase or all-uppercase only: "x-png" gives "png", while "Png"
     * falls to the default. The result has no leading dot.
     */
    public static String getSuffixByOriSuffix(String suffix, String defaultSuffix) {
        if (suffix.endsWith("jpg") || suffix.endsWith("JPG")) {
            return "jpg";
        } else if (suffix.endsWith("jpeg") || suffix.endsWith("JPEG")) {
            return "jpeg";
        } else if (suffix.endsWith("png") || suffix.endsWith("PNG")) {
            return "png";
        } else if (suffix.endsWith("webp") || suffix.endsWith("WEBP")) {
            return "webp";
        } else if (suffix.endsWith("gif") || suffix.endsWith("GIF")) {
            return "gif";
        }
        return defaultSuffix;
    }

    /**
     * 获取URL的图片后缀
     *
     * @param url
     */
    private static String getSuffixByUrl(String url, String defaultSuffix) {
        // Drops the query, so "a/b.png?w=100" is examined as "a/b.png".
        url = url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
        String suffix = matchSuffix(url, "");
        if (!StringUtils.isEmpty(suffix)) {
            // Stacked extensions are returned as found except ".gif.webp", which becomes ".gif":
            // "b.gif.webp" gives ".gif", "b.jpg.webp" gives ".jpg.webp", and "b.bmp" gives the
            // default.
            if (suffix.endsWith(".gif.webp")) {
                return ".gif";
            }
            return suffix;
        }
        return defaultSuffix;
    }

    /**
     * Recursively peels known extensions off the end, prepending each to the accumulator until
     * none matches: "pic.png.webp" becomes ("pic.png", ".webp"), then ("pic", ".png.webp"), and
     * ".png.webp" is returned.
     */
    private static String matchSuffix(String suffix, String suffixAcc) {
        if (suffix.endsWith(".jpg") || suffix.endsWith(".JPG")) {
            return matchSuffix(matchPrefix(suffix, 4), ".jpg" + suffixAcc);
        } else if (suffix.endsWith(".jpeg") || suffix.endsWith(".JPEG")) {
            return matchSuffix(matchPrefix(suffix, 5), ".jpeg" + suffixAcc);
        } else if (suffix.endsWith(".png") || suffix.endsWith(".PNG")) {
            return matchSuffix(matchPrefix(suffix, 4), ".png" + suffixAcc);
        } else if (suffix.endsWith(".webp") || suffix.endsWith(".WEBP")) {
            return matchSuffix(matchPrefix(suffix, 5), ".webp" + suffixAcc);
        } else if (suffix.endsWith(".gif") || suffix.endsWith(".GIF")) {
            return matchSuffix(matchPrefix(suffix, 4), ".gif" + suffixAcc);
        }
        return suffixAcc;
    }

    /**
     * Drops the last suffixLength characters; callers pass the extension's length including its
     * dot.
     */
    private static String matchPrefix(String endWithSuffix, int suffixLength) {
        return endWithSuffix.substring(0, endWithSuffix.length() - suffixLength);
    }
}
