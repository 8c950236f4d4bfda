/*
 * Lets the page pick images through PhotoUtils and returns their URIs. pickImage and chooseImage
 * run the same flow and differ only in the reply key, "result" or "images". choosePhoto reports
 * back through a listener, and activity results delivered to this plugin through IActivityPlugin
 * are handed on unchanged to PhotoUtils.onActivityResult.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.content.Context;
import android.content.Intent;

import com.jalnelix.android.wdb.webview.plugin.WDBasePlugin;
import com.jalnelix.android.wdb.webview.util.PhotoUtils;
import com.qualator.lib.wdjsbridge.interfaces.IActivityPlugin;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseImagePlugin extends WDBasePlugin implements IActivityPlugin {

    public ChooseImagePlugin(Context context) {
        super(context);
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("pickImage");
        identifiers.add("chooseImage");
        return identifiers;
    }

    @Override
    public void handle(String identifier, final JSONObject param, final ICallback callback) {
        if ("pickImage".equals(identifier)) {
            // wrap=true selects the "result" key; chooseImage passes false for "images".
            pickImage(param, callback, true);
        } else if ("chooseImage".equals(identifier)) {
            pickImage(param, callback, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PhotoUtils.onActivityResult(requestCode, resultCode, data);
    }

    private void pickImage(JSONObject param, final ICallback callback, final boolean wrap) {
        // Built per call and final, so the anonymous listener can fill them when the picker
        // finishes.
        final JSONObject object = new JSONObject();
        final JSONArray uriList = new JSONArray();

        PhotoUtils.choosePhoto(getActivity(), param, new PhotoUtils.OnLoadPhotoListener() {
            @Override
            public void onLoadFinished(int status, List<String> photoInfoList, boolean isOriginal) {
                try {
                    if (status == PhotoUtils.SUCCESS) { //成功
                        // Each URI becomes its own object; picks a and b give
                        // {"result":[{"uri":"a"},{"uri":"b"}]} for pickImage.
                        for (String uri : photoInfoList) {
                            JSONObject uriObject = new JSONObject();
                            uriObject.put("uri", uri);
                            uriList.put(uriObject);
                        }
                        if (wrap) {
                            object.put("result", uriList);
                        } else {
                            object.put("images", uriList);
                        }
                        callback.onSuccess(object);
                    } else if (status == PhotoUtils.DATA_ERROR) { //错误
                        String message = "DATA_ERROR";
                        callback.onFail(message);
                    } else if (status == PhotoUtils.UNDO) { //取消
                        String message = "USER_CANCEL";
                        callback.onFail(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
