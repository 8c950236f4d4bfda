/*
 * Opens a media picker for the page and returns the paths of the chosen images. handle stores the
 * callback in a field, builds a crop configuration string and a business config from the front-end
 * parameters, starts the create flow and asks for image assets. The asynchronous AssetsCallback
 * later reads that field through returnImages or returnError, so results always go to the callback
 * of the most recent handle call. When MediaFileUploadPlugin's UploadCallback is behind the
 * callback, results go to it instead of back to JavaScript.
 */
package com.qualator.lib.wdjsbridge.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.CreativeFacade;
import com.jalnelix.android.lib.media.base.AssetInterface;
import com.jalnelix.android.lib.media.base.WDMediaAssetType;
import com.jalnelix.android.lib.media.callback.AssetsCallback;
import com.jalnelix.android.lib.media.image.data.EditPhotoAsset;
import com.jalnelix.android.lib.media.state.CreativeStateManager;
import com.qualator.lib.wdjsbridge.callback.ActivityPluginCallback;
import com.qualator.lib.wdjsbridge.callback.CallbackWrapper;
import com.qualator.lib.wdjsbridge.interfaces.IActivityPlugin;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 打开图片选择器，可以用来选择照片。
 */
public class ChooseImagePlugin extends AbsPlugin implements IActivityPlugin {
    private boolean useSingleTab;
    /**
     * Read later by the picker's asynchronous result, so handle must assign it before
     * openImagePicker starts the flow.
     */
    private ICallback callback;

    public ChooseImagePlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("chooseImage");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject data, ICallback callback) {
        this.callback = callback;
        if ("chooseImage".equals(identifier)) {
            /**
             * 前端参数:
             * 1. type: 为1时使用单独的图片界面
             * 2. count: 最多可以选择的图片张数
             * 3. ratio: 裁剪比例类型, 0(默认)为不裁剪
             * 4. maxWidth: 图片的最大宽度
             * 5. quality: 图片质量 0-100
             * 6. isEdit: 图片是否编辑
             * 7. editMode: 多图编辑模式
             */
            openImagePicker(data);
        }
    }

    private void openImagePicker(JSONObject params) {
        //获取前端参数
        int mediaType = params.optInt("type", 1); //默认是图片
        int maxTotalCount = params.optInt("count", 1);
        int cropRatio = params.optInt("ratio", 0);
        int maxWidth = params.optInt("maxWidth", 0);
        int quality = params.optInt("quality", 100);
        boolean isEdit = false;
        if (params.has("isEdit")) {
            isEdit = params.optBoolean("isEdit", false);
        }
        int editMode = params.optInt("editMode", 0); //0为齐切模式，1为单切模式，默认是0

        // type defaults to 1, so a call without type gets the single image screen.
        // MediaFileUploadPlugin sends 1 only when camera was requested, and 0 otherwise.
        if (mediaType == 1) {
            useSingleTab = true;
        } else {
            useSingleTab = false;
        }

        //把前端传的ratio转成creativesdk中裁剪的ratio的枚举
        int ratio = 0;  // >0  才是要裁剪
        // Front-end ratios are remapped one by one: 1→1, 2→5, 3→3, 4→2, 5→4. Zero, negatives and
        // anything above 5 give 0, which means no crop. Example: ratio 2 puts cropMode 5 into the
        // config.
        if (cropRatio > 0) {
            if (cropRatio == 1) {
                ratio = 1;
            } else if (cropRatio == 2) {
                ratio = 5;
            } else if (cropRatio == 3) {
                ratio = 3;
            } else if (cropRatio == 4) {
                ratio = 2;
            } else if (cropRatio == 5) {
                ratio = 4;
            } else {
                ratio = 0;
            }
        }
        //构建裁剪配置
        Map extras = new HashMap();
        try {
            JSONObject cropObject = new JSONObject();
            // With more than one image, ratio and customizeRatio are ignored and only editMode
            // decides. 0 gives singleCropMode true with hasCrop false; any other value gives
            // singleCropMode false with no hasCrop key.
            if (maxTotalCount > 1) { //多图模式
                if (editMode == 0) { //齐切
                    cropObject.put("singleCropMode", true);
                    cropObject.put("hasCrop", false);
                } else { //单切
                    cropObject.put("singleCropMode", false);
                }
            } else { //单图模式
                double customizeRatio = -1;
                if (params.has("customizeRatio")) { //如果有自定义比例
                    customizeRatio = params.optDouble("customizeRatio", -1);
                }
                // For a single image, a mapped ratio or a positive customizeRatio forces a crop.
                // Example: ratio 0 with customizeRatio 1.5 gives singleCropMode true, cropMode 0,
                // hasCrop true and customizeRatio 1.5.
                if (ratio > 0 || customizeRatio > 0) { //直接裁剪
                    cropObject.put("singleCropMode", true);
                    cropObject.put("cropMode", ratio);
                    cropObject.put("hasCrop", true);
                    if (params.has("customizeRatio")) {
                        cropObject.put("customizeRatio", customizeRatio);
                    }
                } else { //不裁剪
                    // For a single image without a crop, editMode then sets singleCropMode the
                    // same way as in multi-image mode.
                    cropObject.put("singleCropMode", true);
                    cropObject.put("hasCrop", false);

                    if (editMode == 0) { //齐切
                        cropObject.put("singleCropMode", true);
                        cropObject.put("hasCrop", false);
                    } else { //单切
                        cropObject.put("singleCropMode", false);
                    }
                }
            }
            //设置界面为tab模式还是单个模式
            if (useSingleTab) {
                cropObject.put("singleTabIndex", 2); //2为图片界面
            } else {
                cropObject.put("singleTabIndex", 1); //1为tab界面
            }

            //扩展属性
            extras.put("extraCrop", cropObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Context context = getContext();
        // An Activity is passed on unchanged and a MutableContextWrapper is unwrapped to its base
        // context. Any other context is passed as it is.
        if (context instanceof Activity) { //如果是activity, 直接使用

        } else if (context instanceof MutableContextWrapper) { //否则如果contextWrapper 包裹的, 则需要先拿到baseContext
            context = ((MutableContextWrapper) context).getBaseContext();
        }

        CreativeFacade creativeFacade = CreativeFacade.getInstance();

        //判断creative标志位, 不为1时选择结束后需要结束创作流程
        boolean useNewFlow = false;
        // The flow is left open after the pick only when the creative state reports 1. In every
        // other state, each result path calls finishCreateFlow. The value is copied into a final
        // local so the anonymous callback can capture it.
        if (CreativeStateManager.getInstance().getCreativeState().stateInt() == 1) {
            useNewFlow = false;
        } else {
            useNewFlow = true;
        }
        final boolean autoFinishFlow = useNewFlow;
        // The same count caps both the total assets and the image assets, so count 3 allows at
        // most three images.
        creativeFacade.startCreateFlow(creativeFacade.createBusinessConfig()
                .setSelectMode(2)
                .setMediaAssetType(WDMediaAssetType.IMAGE)
                .setMaxTotalCount(maxTotalCount)
                .setMaxImageCount(maxTotalCount)
                .setScope("jsbridge"));//当前业务自己的scope

        creativeFacade.addAssets(context, WDMediaAssetType.IMAGE, extras, new AssetsCallback() {
            @Override
            public void onResult(List<AssetInterface> assets) {
                List<String> selectedImages = new ArrayList<>();
                // Each asset is cast to EditPhotoAsset. The first non-empty path is kept, in this
                // order: new local path, then crop path, then raw path. An asset with none of
                // these is dropped.
                for (AssetInterface asset : assets) {
                    EditPhotoAsset editPhotoAsset = (EditPhotoAsset) asset; //转成编辑图片资源
                    if (!TextUtils.isEmpty(editPhotoAsset.getNewLocalPath())) { //新图
                        selectedImages.add(editPhotoAsset.getNewLocalPath());
                    } else if (!TextUtils.isEmpty(editPhotoAsset.getCropPath())) { //裁剪的
                        selectedImages.add(editPhotoAsset.getCropPath());
                    } else if (!TextUtils.isEmpty(editPhotoAsset.getRawPath())) { //原图
                        selectedImages.add(editPhotoAsset.getRawPath());
                    }
                }
                // An empty selection, for example when no asset has a path, is reported like a
                // cancel, with code -600003.
                if (selectedImages.size() > 0) {
                    returnImages(selectedImages);
                } else { //如果图片是0 , 认为是取消了
                    returnError(-600003, "user canceled");
                }
                if (autoFinishFlow) { //如果自动结束流程
                    CreativeFacade.getInstance().finishCreateFlow();
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                // Picker failures get the same code and message as a cancel; errorCode and
                // errorMsg are not passed on.
                returnError(-600003, "user canceled");
                if (autoFinishFlow) { //如果自动结束流程
                    CreativeFacade.getInstance().finishCreateFlow();
                }
            }

            @Override
            public void onCancel() {
                returnError(-600003, "user canceled"); //用户取消
                if (autoFinishFlow) { //如果自动结束流程
                    CreativeFacade.getInstance().finishCreateFlow();
                }
            }
        });
    }

    private void returnImages(List<String> selectedImages) {
        // True only for the chain ActivityPluginCallback → CallbackWrapper →
        // MediaFileUploadPlugin.UploadCallback. In that case the paths go to onImagesChosen, which
        // starts the upload, and JavaScript gets nothing from here.
        boolean fromMediaFileUpload = callback instanceof ActivityPluginCallback
                && (((ActivityPluginCallback) callback).getCallback() instanceof CallbackWrapper)
                && (((CallbackWrapper) (((ActivityPluginCallback) callback).getCallback())).getCallback() instanceof MediaFileUploadPlugin.UploadCallback);
        if (fromMediaFileUpload) {
            MediaFileUploadPlugin.UploadCallback uploadCallback = (MediaFileUploadPlugin.UploadCallback) (((CallbackWrapper) (((ActivityPluginCallback) callback).getCallback())).getCallback());
            uploadCallback.onImagesChosen(selectedImages);
            return;
        }

        // callback to js
        JSONObject responseObj = new JSONObject();
        try {
            JSONArray images = new JSONArray();
            for (String image : selectedImages) {
                images.put(image);
            }
            responseObj.put("images", images);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onSuccess(responseObj);
    }

    private void returnError(int code, String msg) {
        boolean fromMediaFileUpload = callback instanceof ActivityPluginCallback
                && (((ActivityPluginCallback) callback).getCallback() instanceof CallbackWrapper)
                && (((CallbackWrapper) (((ActivityPluginCallback) callback).getCallback())).getCallback() instanceof MediaFileUploadPlugin.UploadCallback);
        if (fromMediaFileUpload) {
            MediaFileUploadPlugin.UploadCallback uploadCallback = (MediaFileUploadPlugin.UploadCallback) (((CallbackWrapper) (((ActivityPluginCallback) callback).getCallback())).getCallback());
            // On the upload path, codes -600003 and -600001 go to onChooseResult, which reports
            // success with a result envelope. Other codes go to onChooseFailed. Any other caller
            // gets only the message, through onFail.
            if (-600003 == code
                    || -600001 == code) { //这两种错误码结果走success
                uploadCallback.onChooseResult(code, msg);
            } else {
                uploadCallback.onChooseFailed(code, msg);
            }
        } else {
            callback.onFail(msg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private enum CROP_RATIO {
        SQUARE(1.0f),
        FOUR_THREE(1.33f),
        SIXTEEN_NINE(1.78f),
        NINE_SIXTEEN(0.56f),
        THREE_FOUR(0.75f);

        private float ratio;

        CROP_RATIO(float ratio) {
            this.ratio = ratio;
        }

        float getRatio() {
            return ratio;
        }
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
