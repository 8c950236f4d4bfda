/*
 * Handles callActivityShare by filling a ShopActivityBean from the page's params and showing a
 * share dialog built from it in the current activity. No callback is ever invoked, so the page
 * gets no reply either way. A dialog that can't be shown only produces a toast.
 */
package com.jalnelix.android.wdb.webview.jsbridge;

import android.content.Context;
import androidx.fragment.app.FragmentManager;

import com.jalnelix.androd.lib.toast.ToastManager;
import com.jalnelix.android.wdb.business.common.base.DefaultActivity;
import com.jalnelix.android.wdb.webview.R;
import com.jalnelix.android.wdb.webview.bean.ShopActivityBean;
import com.jalnelix.android.wdb.webview.dialog.ShopActivityShareDialog;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * @description: jsbridge调起分享
 */
@Export
public class ShopActivityModule extends AbsPlugin{

    public ShopActivityModule(Context context) {
        super(context);
    }

    @Override
    public String module() {
        return "ShopActivityShare";
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("callActivityShare");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject params, final ICallback callback) {
        ShopActivityBean shopActivityBean = new ShopActivityBean();
        try {
            // All four fields are read inside one try, so the first missing key leaves that field
            // and every later one unset. The dialog still opens with the partly filled bean.
            shopActivityBean.bgImgUrl = params.get("bgImgUrl").toString();
            shopActivityBean.shopLogo = params.get("shopLogo").toString();
            shopActivityBean.shopName = params.get("shopName").toString();
            shopActivityBean.shopUrl = params.get("shopUrl").toString();
        } catch (Exception e) {
        }
        try {
            // The host must be a DefaultActivity. Any other type, or a failure while building or
            // showing the dialog, ends in the toast branch.
            FragmentManager manager = ((DefaultActivity)getActivity()).getSupportFragmentManager();
            ShopActivityShareDialog shopActivityShareDialog = ShopActivityShareDialog.newInstance(shopActivityBean);
            shopActivityShareDialog.show(manager, "QRShareDialog");
        } catch (Exception e) {
            ToastManager.appDefaultToast(getContext(), R.string.wdb_webview_build_qrcode_error);
        }
    }
}
