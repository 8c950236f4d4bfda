/*
 * Handles shareImage by showing a poster share dialog for the given image URL and then reporting
 * the outcome once. The channel picked in the dialog is kept in mShareType. The result comes
 * either from the dialog listener or from the platform_share_success and platform_share_fail
 * routes. Whichever arrives first answers the saved callback with result "0" or "-1" plus the
 * type, and the callback is then cleared.
 */
package com.jalnelix.android.wdb.webview.jsbridge;

import android.content.Context;
import androidx.fragment.app.FragmentManager;

import com.jalnelix.androd.lib.toast.ToastManager;
import com.jalnelix.android.messager_annotation.WDSubscribe;
import com.jalnelix.android.wdb.business.common.base.DefaultActivity;
import com.jalnelix.android.wdb.webview.R;
import com.jalnelix.android.wdb.webview.dialog.ShopPosterShareDialog;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Export
public class ImageShareModule extends AbsPlugin {

    /**
     * The pending reply for the latest shareImage call; it is null once answered.
     */
    private ICallback mShareCallback;
    /**
     * Not reset between calls, so a call with no channel selection reports the previous type, or 0
     * at first.
     */
    private int mShareType = 0;

    public ImageShareModule(Context context) {
        super(context);
    }

    @Override
    public String module() {
        return "ImageShare";
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("shareImage");

        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject params, final ICallback callback) {
        String imgUrl = "";
        try {
            // A missing imgUrl leaves the empty string, and the dialog is still shown with it.
            imgUrl = params.get("imgUrl").toString();
        } catch (Exception e) {
        }
        try {
            FragmentManager manager = ((DefaultActivity)getActivity()).getSupportFragmentManager();
            ShopPosterShareDialog shopPosterShareDialog = ShopPosterShareDialog.newInstance(imgUrl);
            // The listener is set through a static method on the dialog class, not on the instance
            // just created.
            ShopPosterShareDialog.setShareFinishListener(new ShopPosterShareDialog.ShareFinishListener() {
                @Override
                public void onChannelSelected(int type) {
                    mShareType = type;
                }
                @Override
                public void onSuccess() {
                    onShareCallback("0",mShareType);
                }
                @Override
                public void onFailed(String msg) {
                    onShareCallback("-1",mShareType);
                }
            });
            shopPosterShareDialog.show(manager, "PosterShareDialog");
        } catch (Exception e) {
            // Failures such as a host that is not a DefaultActivity show a toast only. The
            // callback is still stored below and may later be answered by a platform event.
            ToastManager.appDefaultToast(getContext(), R.string.wdb_webview_build_poster_error);
        }
        // Stored after the dialog is shown, replacing any earlier unanswered callback.
        mShareCallback = callback;
    }

    @WDSubscribe(route = "platform_share_success")
    public void onShareEventSuccess(){
        onShareCallback("0",mShareType);
    }

    @WDSubscribe(route = "platform_share_fail")
    public void onShareEventFailed(){
        onShareCallback("-1",mShareType);
    }

    private void onShareCallback(String result, int type){
        if(mShareCallback != null){
            try {
                JSONObject json = new JSONObject();
                json.put("result", result);
                json.put("type", type);
                mShareCallback.onSuccess(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Clearing makes the reply one-shot per handled call.
            mShareCallback = null;
        }
    }
}
