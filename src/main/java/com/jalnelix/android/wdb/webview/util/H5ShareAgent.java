/*
 * Turns the share payload a web page sends into share data for the native share flow.
 * initShareInfo first looks for a serialized ShareDO under "newShare" or "newShareDO" and stops as
 * soon as fastjson yields one. Otherwise it fills a WebShareSellerNoteBean from the payload's flat
 * fields. The two results live in separate public fields, enableShare reports whether either is
 * set, and resetShareInfo clears both so a later check sees no leftover data.
 */
package com.jalnelix.android.wdb.webview.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.jalnelix.android.wdb.share.bean.ShareDO;
import com.jalnelix.android.wdb.webview.bean.WebShareSellerNoteBean;
import com.qualator.framework.annotation.Export;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@Export
public class H5ShareAgent {

    /**
     * Legacy flat share data; it is assigned on the fallback path even when initShareInfo then
     * returns false.
     */
    public WebShareSellerNoteBean shareBeen;

    public ShareDO newShareBean;

    /**
     * Raw "h5ShareContext" sub-object, or null when absent; read on every non-null payload and
     * left as is by resetShareInfo.
     */
    public JSONObject mH5ShareContext;

    public boolean initShareInfo(JSONObject jsonObject){
        if (jsonObject == null) return false;

        mH5ShareContext = jsonObject.optJSONObject("h5ShareContext");

        String jsonStr = jsonObject.optString("newShare", "");
        if(TextUtils.isEmpty(jsonStr)){
            jsonStr = jsonObject.optString("newShareDO", "");
        }
        if (!TextUtils.isEmpty(jsonStr)){
            newShareBean = JSON.parseObject(jsonStr, ShareDO.class);
            // This early return leaves shareBeen untouched, so a bean from an earlier call can
            // coexist with newShareBean.
            if (newShareBean != null) return true;
        }

        shareBeen = new WebShareSellerNoteBean();
        shareBeen.type = jsonObject.optInt("type");
        shareBeen.title = jsonObject.optString("title");
        shareBeen.cmd = jsonObject.optString("cmd");
        shareBeen.content = jsonObject.optString("content");
        // isNull is true for a missing key or a JSON null, so in both cases the field keeps its
        // default instead of getting optString's fallback.
        if (!jsonObject.isNull("content_ext")){
            shareBeen.content_ext = jsonObject.optString("content_ext");
        }
        if(!jsonObject.isNull("src")){
            shareBeen.src = jsonObject.optString("src");
        }
        shareBeen.url = jsonObject.optString("url");
        // replace the shop's default logo with the default share thumbnail
        if (!TextUtils.isEmpty(shareBeen.url) && shareBeen.url.contains("images.example/shop-logo-default.jpg?")){
            shareBeen.url = "https://static.example/default_share_thumb.png";
        }
        shareBeen.miniPath = jsonObject.optString("mini_path");
        shareBeen.miniId = jsonObject.optString("mini_id");
        shareBeen.miniWithShareTicket = jsonObject.optBoolean("mini_withShareTicket");
        shareBeen.momentsMode = jsonObject.optInt("moments_mode");

        try {
            shareBeen.scene = new ArrayList<>();
            // getJSONArray throws when "scene" is missing or not an array; the catch then leaves
            // scene as an empty list.
            JSONArray array = jsonObject.getJSONArray("scene");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // A non-integer element throws ClassCastException and ends the loop, keeping
                    // only the earlier entries: [1, 2.5, 3] gives [1].
                    int scene = (int) array.get(i);
                    shareBeen.scene.add(scene);
                }
            }
        } catch (Exception e) {
            //ignore
        }

        // Success needs a non-empty title and content; every other field is optional.
        return !TextUtils.isEmpty(shareBeen.title) && !TextUtils.isEmpty(shareBeen.content);
    }

    public boolean enableShare(){
        return shareBeen != null || newShareBean != null;
    }

    public void resetShareInfo(){
        shareBeen = null;
        newShareBean = null;
    }
}
