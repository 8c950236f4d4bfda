/*
 * Handles "scanImage": collects image URLs, optional frames, per-image tag lists, an optional
 * base64 image and an author name from the page. It passes them in a Bundle to a full-screen image
 * preview route. When base64 data is present, it is decoded and written to a cache file in a task
 * on the main executor, and the preview opens with that local path. Any save failure opens the
 * preview without the local path. startTime marks the call start so the save callback can log how
 * long decoding and saving took.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fenvolin.nav.Nav;
import com.jalnelix.android.lib.adapter.VDBase64Decoder;
import com.jalnelix.android.lib.executor.VExecutorManager;
import webview.util.CacheDirProvider;
import com.jalnelix.android.wdb.webview.util.ImageDownloadUtils;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@JSBridgeInject
public class PreviewImagesPlugin extends AbsPlugin {

    /**
     * Set at the start of each call and read only in the save callback's log line.
     */
    private long startTime;

    public PreviewImagesPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("scanImage");
        return identifiers;
    }

    @Override
    public void handle(String identifier, final JSONObject jsonObject, final ICallback callback) {
        startTime = System.currentTimeMillis();
        // Null params end the call with no callback.
        if (jsonObject == null) {
            return;
        }
        // Defaults to 0. It is not checked against the number of images here.
        int index = jsonObject.optInt("index", 0);
        JSONArray jsonArray = jsonObject.optJSONArray("images");
        JSONArray rectArray = jsonObject.optJSONArray("imageFrames");
        if (jsonArray == null || jsonArray.length() == 0) {
            callback.onFail("images is empty");
            return;
        }
        final ArrayList<String> images = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Entries that getString rejects are skipped. Later URLs then shift against
                // "index" and the frames.
                images.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final ArrayList<String> rects = new ArrayList<>();
        if (rectArray == null) {
            rectArray = new JSONArray();
        }
        try {
            for (int i = 0; i < rectArray.length(); i++) {
                String rectString = rectArray.getString(i);
                // Each frame must give four numbers: x, y, width, height. For example, "{{10.5,
                // 20}, {100, 50}}" becomes "10.5 20 100 50", giving x=10, y=20, x1=110, y1=70 and
                // the string "10 20 110 70". Casting to int truncates each value.
                rectString = rectString.replace("{", "").replace("}", "").replace(",", " ");
                String[] frame = rectString.trim().split(" +");
                int x = (int) Float.parseFloat(frame[0]);
                int y = (int) Float.parseFloat(frame[1]);
                //将x,y,width,height转换为左上角和右下角坐标
                int x1 = x + (int) Float.parseFloat(frame[2]);
                int y1 = y + (int) Float.parseFloat(frame[3]);
                rects.add(x + " " + y + " " + x1 + " " + y1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray markInfoArray = new JSONArray();
        String markInfoString = "";
        try {
            // Builds one entry per "imgObjs" item, keeping positions aligned with the items. A
            // null item, an empty "picTags" string or an empty tag list each become an empty
            // array. "picTags" is itself a JSON string parsed into an array. If "imgObjs" is
            // missing, the result is {"list":[]}. Any exception, such as invalid picTags JSON,
            // leaves markInfoString empty, and openPreview then omits it.
            JSONArray array = jsonObject.optJSONArray("imgObjs");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject itemObj = array.getJSONObject(i);
                    if (itemObj == null) {
                        markInfoArray.put(new JSONArray());
                        continue;
                    }
                    String picTagsString = itemObj.optString("picTags", "");
                    if (TextUtils.isEmpty(picTagsString)) {
                        markInfoArray.put(new JSONArray());
                        continue;
                    }
                    JSONArray picTagsArray = new JSONArray(picTagsString);
                    if (picTagsArray.length() == 0) {
                        markInfoArray.put(new JSONArray());
                        continue;
                    }
                    markInfoArray.put(picTagsArray);
                }
            }
            JSONObject object = new JSONObject();
            object.put("list", markInfoArray);
            markInfoString = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String authorName = jsonObject.optString("authorName", "");
        String imgBase64 = jsonObject.optString("imgBase64", "");
        if (!TextUtils.isEmpty(imgBase64)) {
            // Copied into a final local because markInfoString is reassigned, and Java lets
            // anonymous classes capture only effectively final locals.
            final String finalMarkInfoString = markInfoString;
            decodeAndSave(imgBase64, new ImageSaveCallback() {
                @Override
                public void onSaved(String path) {
                    // An empty path or a file that no longer exists falls back to the preview
                    // without a local image.
                    if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                        openPreview(images, rects, index, finalMarkInfoString, null, authorName);
                    } else {
                        Log.e("PreviewImagesPlugin", "base64 cost:" + (System.currentTimeMillis() - startTime));
                        Log.e("PreviewImagesPlugin", "localImage:" + path);
                        openPreview(images, rects, index, finalMarkInfoString, path, authorName);
                    }
                }

                @Override
                public void onError() {
                    openPreview(images, rects, index, finalMarkInfoString, null, authorName);
                }
            });
        } else {
            openPreview(images, rects, index, markInfoString, null, authorName);
        }
    }

    private void openPreview(ArrayList<String> images, ArrayList<String> rects, int index, String markInfoString, String localImage, String authorName) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("listUrl", images);
        bundle.putStringArrayList("rects", rects);
        bundle.putBoolean("conver", true);
        bundle.putInt("index", index);
        bundle.putString("transparent", "1");
        bundle.putString("transitionType", "3");
        bundle.putBoolean("animated", false);
        if (!TextUtils.isEmpty(markInfoString)) {
            bundle.putString("markInfoString", markInfoString);
            Log.e("markInfoString", markInfoString);
        }
        if (!TextUtils.isEmpty(localImage)) {
            bundle.putString("localImage", localImage);
            Log.e("localImage", localImage);
        }
        if (!TextUtils.isEmpty(authorName)) {
            bundle.putString("authorName", authorName);
        }
        // The extras repeat the transition values that also appear in the route's query string.
        Nav.from(getActivity())
           .withExtras(bundle).toUri("weidianbuyer://wdb/dynamic/max_image_preview?transparent=1&transitionType=3&animated=false");
    }

    private void decodeAndSave(final String imageString, final ImageSaveCallback callback) {
        // Input that ImageDownloadUtils does not accept as an image string returns without calling
        // the callback, so no preview opens for this call.
        if (!ImageDownloadUtils.isImageString(imageString)) {
            return;
        }
        // Only the text after the first comma is decoded, the payload of a "prefix,base64" string;
        // without one there are no bytes.
        String[] parts = imageString.split(",");
        VDBase64Decoder decoder = new VDBase64Decoder();
        final byte[] bytePixels = parts.length > 1 ? decoder.decode(parts[1]) : null;
        // No payload or a failed decode goes to onError, which opens the preview without a local
        // image.
        if (bytePixels == null) {
            if (callback != null) {
                callback.onError();
            }
            return;
        }
        // The file is written in a task on VExecutorManager's main() executor, and the callback
        // runs inside that task.
        VExecutorManager.INSTANCE.main().execute(new Runnable() {
            @Override
            public void run() {
                // The name has second precision. createTempFile adds random digits to it, so two
                // saves in the same second get different files.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.CHINA);
                String fileName = sdf.format(new Date());
                // Falls back to "jpg" when no suffix can be derived from the string.
                String imageSuffix = ImageDownloadUtils.getSuffixByOriSuffix(ImageDownloadUtils.getImageSuffix(imageString), "jpg");
                Uri saveUri = createImageFile(fileName, imageSuffix);
                if (saveUri == null) {
                    if (callback != null) {
                        callback.onError();
                    }
                    return;
                }
                // try-with-resources closes the stream again after the explicit close. Closing a
                // FileOutputStream twice has no further effect.
                try (FileOutputStream outputStream = new FileOutputStream(saveUri.getPath())) {
                    outputStream.write(bytePixels);
                    outputStream.flush();
                    outputStream.close();
                    if (callback != null) {
                        callback.onSaved(saveUri.getPath());
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError();
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns a file URI under "h5_preload_imgs" in the bridge cache dir. It returns null when the
     * directory cannot be made or the temp file cannot be created.
     */
    private Uri createImageFile(String imageFileName, String imageSuffix) {
        File root = CacheDirProvider.getJsBridgeCacheDir(getContext());
        File dir = new File(root, "h5_preload_imgs");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.e("PreviewImagesPlugin", "mkdirs() return false: " + dir);
                return null;
            }
        }

        File imageFile;
        try {
            // Adds the dot when missing, so "jpg" becomes ".jpg" and ".png" stays ".png".
            String fileSuffix = imageSuffix.startsWith(".") ? imageSuffix : "." + imageSuffix;
            imageFile = File.createTempFile(imageFileName, fileSuffix, dir);
        } catch (IOException e) {
            Log.e("PreviewImagesPlugin", "create tmp file");
            e.printStackTrace();
            return null;
        }
        return Uri.fromFile(imageFile);
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    /**
     * decodeAndSave calls at most one of these per attempt, and none for input it does not accept
     * as an image string.
     */
    private interface ImageSaveCallback {

        void onSaved(String path);

        void onError();
    }
}
