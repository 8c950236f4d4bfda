/*
 * Runs a choose-then-upload flow on top of two other bridge calls. handle keeps the incoming
 * callback and request in fields and checks control.scope. It then calls uploadImage at once when
 * data.base64 is present, or calls chooseImage with parameters rebuilt from the choose object. The
 * inner UploadCallback carries each step's outcome: chosen paths are merged into the stored
 * request and sent to uploadImage, and upload results go to the stored callback. Both fields
 * belong to the latest handle call, so overlapping requests share them.
 */
package com.qualator.lib.wdjsbridge.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.qualator.lib.wdjsbridge.core.JSBridge;
import com.qualator.lib.wdjsbridge.interfaces.IExtCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 封装媒体资源上传的 H5 api
 * <p>
 * 调用时除了 data / choose 字段, 还需要传 control.scope。
 * data 中带有 base64 时直接调用 uploadImage 上传,
 * 否则按 choose 中的参数调用 chooseImage 选择图片后再上传。
 */

public class MediaFileUploadPlugin extends AbsPlugin<IExtCallback> {

    private JSONObject requestData;
    private IExtCallback callback;

    /**
     * Only the two-argument constructor sets this. Every path in handle that passes the scope
     * check calls it.
     */
    private JSBridge bridge;

    public MediaFileUploadPlugin(Context context) {
        super(context);
    }

    public MediaFileUploadPlugin(Context context, JSBridge bridge) {
        super(context);
        this.bridge = bridge;
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("MediaFileUpload");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject data, IExtCallback extendedCallback) {
        callback = extendedCallback;
        requestData = data;

        JSONObject controlObj = data.optJSONObject("control");
        // A missing control object or an empty scope fails at once, with an envelope holding code
        // -500001 and the message "scope can not be null".
        if (controlObj != null && !TextUtils.isEmpty(controlObj.optString("scope"))){
            JSONObject dataObj = requestData.optJSONObject("data");
            if(hasBase64Data(dataObj)){
                //存在则直接调用上传就行
                bridge.callPlugin("WDJSBridge", "uploadImage", data, new UploadCallback());
            }else{
                //未传则先选择图片, 选择结果由 UploadCallback 处理
                JSONObject chooseObj = requestData.optJSONObject("choose");
                int limit = 1;
                boolean isCamera = false;
                int ratio = 0;
                double customizeRatio = -1.0;
                int editMode = 0;
                if (chooseObj != null) {
                    // Example: choose {"limit":3,"camera":1,"crop":{"ratio":2}} becomes
                    // {"type":1,"count":3,"ratio":2,"editMode":0,"customizeRatio":-1.0} for
                    // chooseImage.
                    limit = chooseObj.optInt("limit", 1);
                    isCamera = chooseObj.optInt("camera", 0) == 1;
                    JSONObject cropObj = chooseObj.optJSONObject("crop");
                    if (cropObj != null) {
                        ratio = cropObj.optInt("ratio", 0);
                        customizeRatio = cropObj.optDouble("customizeRatio", -1.0);
                    }
                    editMode = chooseObj.optInt("editMode", 0);
                }

                JSONObject chooseImageParams = new JSONObject();
                try {
                    chooseImageParams.put("type", isCamera ? 1 : 0);
                    chooseImageParams.put("count", limit);
                    chooseImageParams.put("ratio", ratio);
                    chooseImageParams.put("editMode", editMode);
                    chooseImageParams.put("customizeRatio", customizeRatio);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                bridge.callPlugin("WDJSBridge", "chooseImage", chooseImageParams, new UploadCallback());
            }
        }else{
            callback.onFail(buildResultEnvelope(-500001,"scope can not be null"),"failed");
            Log.e("MediaFileUploadPlugin","scope can not be null");
        }
    }


    private boolean hasBase64Data(JSONObject dataObj){
        if(dataObj == null){
            return false;
        }

        String base64Data = dataObj.optString("base64");
        return ! TextUtils.isEmpty(base64Data);
    }

    /**
     * 构建结果 Json, 格式如:
     *  "result": [
     *         {
     *           "code": ...,
     *           "message": ...
     *         }
     *      ]
     */
    private JSONObject buildResultEnvelope(int code, String message){
        // Example: (-500001, "scope can not be null") gives
        // {"result":[{"code":-500001,"message":"scope can not be null"}]}. traceId is null here,
        // and org.json removes a key when it is put with null.
        JSONObject resultEnvelope = new JSONObject();
        try {
            JSONArray result = new JSONArray();
            result.put(buildError(code,message));
            resultEnvelope.put("result", result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultEnvelope;
    }

    private JSONObject buildError(int code, String message) {
       return createErrorJson(code, message, null, null);
    }

    private JSONObject createErrorJson(final int code, final String message, final String traceId, final File file) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            error.put("message", message);
            error.put("traceId", traceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return error;
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    /**
     * Passed to bridge.callPlugin for both chooseImage and uploadImage. When it sits behind
     * ChooseImagePlugin's callback, that plugin calls onImagesChosen, onChooseResult or
     * onChooseFailed directly instead of the IExtCallback methods.
     */
    public class UploadCallback implements IExtCallback {

        public void onImagesChosen(List<String> images) {
            // The stored request is changed in place: its data object, or a new one, gets an
            // "images" array of the chosen paths. The whole request, still holding control and
            // choose, is then sent to uploadImage.
            JSONObject data = requestData.optJSONObject("data");
            if (data == null) {
                data = new JSONObject();
            }

            try {
                JSONArray imgArray = new JSONArray();
                for (String img : images) {
                    imgArray.put(img);
                }
                data.put("images", imgArray);
                requestData.put("data", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            bridge.callPlugin("WDJSBridge", "uploadImage", requestData, new UploadCallback());
        }

        public void onChooseFailed(int code, String msg) {
            callback.onFail(buildResultEnvelope(code,msg), "failed");
        }

        /**
         * Cancel-type codes from the chooser end here as a success carrying the error envelope, so
         * the page tells them apart by the code inside "result".
         */
        public void onChooseResult(int code, String msg) {
            if (callback == null) return;
            callback.onSuccess(buildResultEnvelope(code, msg));
        }

        @Override
        public void onSuccess(JSONObject args) {
            if (callback == null) return;
            callback.onSuccess(args);
        }

        /**
         * This one-argument onFail, onCancel and onNoReadWhiteAccess do nothing, so those outcomes
         * never reach the stored callback.
         */
        @Deprecated
        @Override
        public void onFail(String errMsg) {
        }

        @Override
        public void onFail(JSONObject errInfo, String errMsg) {
            callback.onFail(errInfo, errMsg);
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onNoReadWhiteAccess(JSONObject errInfo, String errMsg) {

        }
    }

}
