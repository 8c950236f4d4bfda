/*
 * Lets a web page choose images from the album or take a photo, and returns file paths to a static
 * OnLoadPhotoListener. choosePhoto stores the listener and copies type, count, maxWidth and
 * quality into static fields. It then sets up the shared ImagePicker and starts the gallery or
 * camera for a result. The hosting activity must forward its results to onActivityResult. For
 * gallery picks this compresses the files into a cache folder unless originals were chosen, then
 * reports SUCCESS, UNDO or DATA_ERROR. All state is static, so a second choosePhoto call replaces
 * the first one's listener and options.
 */
package com.jalnelix.android.wdb.webview.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;

import com.fenvolin.Globals;
import com.jalnelix.android.wdb.webview.R;
import com.jalnelix.imagechooser.imageChooser.ImagePicker;
import com.jalnelix.imagechooser.imageChooser.bean.ImageItem;
import com.jalnelix.imagechooser.imageChooser.loader.WdImageLoader;
import com.jalnelix.imagechooser.imageChooser.ui.ImageGridActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PhotoUtils {
    /**
     * onActivityResult uses these codes to tell the gallery flow from the camera flow.
     */
    private static final int REQUEST_CODE_CAMERA = 1000;
    private static final int REQUEST_CODE_GALLERY = 1001;

    /**
     * Accepted values of the "type" parameter.
     */
    private static final int ALBUM = 0;
    private static final int CAMERA = 1;
    /**
     * Status codes passed to onLoadFinished.
     */
    public static final int DATA_ERROR = 100;
    public static final int UNDO = 101;
    public static final int SUCCESS = 102;

    private static int count = 0;
    private static int type = -1;
    private static int maxWidth = 0;
    /**
     * Compression options read by onActivityResult. They are overwritten on every choosePhoto
     * call.
     */
    private static int quality = 80;

    private static String compressPath;
    public static OnLoadPhotoListener mListener;

    public interface OnLoadPhotoListener {
        void onLoadFinished(int status, List<String> urlList, boolean original);
    }

    /**
     * When type is neither ALBUM nor CAMERA, parseJson has already reported DATA_ERROR and neither
     * branch below opens anything.
     */
    public static void choosePhoto(Context context, JSONObject params, OnLoadPhotoListener listener) {
        mListener = listener;
        parseJson(params);
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setThemeColor(R.color.jsbridge_capture_scan_laser);
        imagePicker.setImageLoader(new WdImageLoader());
        imagePicker.setMultiMode(true);
        imagePicker.setSelectLimit(count);
        if (type == ALBUM) {
            openGallery(context);
        } else if (type == CAMERA) {
            openCamera(context);
        }
    }

    private static void openCamera(Context context) {
        ImagePicker imagePicker = ImagePicker.getInstance();
        // A MutableContextWrapper is unwrapped to reach its Activity. Any other context opens
        // nothing and reports nothing.
        if (context instanceof Activity) {
            imagePicker.takePicture((Activity) context, REQUEST_CODE_CAMERA);
        } else if (context instanceof MutableContextWrapper) {
            Context baseContext = ((MutableContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                imagePicker.takePicture((Activity) baseContext, REQUEST_CODE_CAMERA);
            }
        }
    }

    private static void openGallery(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ImageGridActivity.class);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_GALLERY);
        } else if (context instanceof MutableContextWrapper) {
            Context baseContext = ((MutableContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                ((Activity) baseContext).startActivityForResult(intent, REQUEST_CODE_GALLERY);
            }
        }
    }

    /**
     * Must run after mListener is set, because an invalid type is reported to it here.
     */
    private static void parseJson(JSONObject params) {
        reset();
        type = params.optInt("type", -1);
        maxWidth = params.optInt("maxWidth", 0);
        quality = params.optInt("quality", 80);
        count = params.optInt("count", 9);
        if (type != ALBUM && type != CAMERA) {
            if (mListener != null) {
                mListener.onLoadFinished(DATA_ERROR, null, false);
            }
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A gallery result with no data is reported as UNDO.
        if (intent == null && requestCode == REQUEST_CODE_GALLERY) {
            if (mListener != null) {
                mListener.onLoadFinished(UNDO, null, false);
            }
            return;
        }
        // Only result code 1004 with data counts as a selection. Any other gallery result gets no
        // callback.
        if (resultCode == 1004
                && intent != null && requestCode == REQUEST_CODE_GALLERY) {
            //添加图片进入图库时执行该逻辑
            ArrayList<ImageItem> images = (ArrayList<ImageItem>) intent.getSerializableExtra("extra_result_items");
            boolean isOrigin = intent.getBooleanExtra("isOrigin", false);
            List<String> uriList = new ArrayList<>();
            int index = 0;
            //压缩文件暂存路径
            compressPath = Globals.getApplication().getExternalCacheDir() + File.separator + "kd_temp";
            WebViewUtil.delFileRecursive(new File(compressPath));
            File dir = new File(compressPath);
            if (!dir.exists()) dir.mkdir();
            String commonPath = compressPath;
            for (ImageItem item : images) {
                if (!isOrigin) {
                    compressPath = commonPath + File.separator + "compress" + (++index) + ".jpg";
                    ImageUtils.compressFile(item.path, compressPath, quality, maxWidth);
                    uriList.add("file://" + compressPath);
                } else {
                    uriList.add(item.path);
                }
            }
            if (mListener != null) {
                mListener.onLoadFinished(SUCCESS, uriList, isOrigin);
            }
        }
        // resultCode is ignored here. Whether the captured file exists decides SUCCESS or UNDO,
        // and the photo is never compressed.
        if (requestCode == REQUEST_CODE_CAMERA) {
            //拍照生成图片时执行该逻辑
            String uri = "file://" + ImagePicker.getInstance().getTakeImageFile().getPath();
            if (!new File(ImagePicker.getInstance().getTakeImageFile().getPath()).exists()) {
                if (mListener != null) {
                    mListener.onLoadFinished(UNDO, null, false);
                }
            } else {
                List<String> uriList = new ArrayList<>();
                uriList.add(uri);
                if (mListener != null) {
                    mListener.onLoadFinished(SUCCESS, uriList, false);
                }
            }
        }
    }

    /**
     * Clears count and type so neither value carries over from the previous request. maxWidth and
     * quality are not cleared here, but parseJson always sets them.
     */
    private static void reset() {
        count = 0;
        type = -1;
        ImagePicker.getInstance().setLimited(true);
    }
}
