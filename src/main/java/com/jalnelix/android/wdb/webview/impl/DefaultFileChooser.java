package com.jalnelix.android.wdb.webview.impl;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fenvolin.compat.permission.OnPermissionListener;
import com.fenvolin.compat.permission.WDPermissions;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.jalnelix.android.lib.media.CreativeFacade;
import com.jalnelix.android.lib.media.base.AssetInterface;
import com.jalnelix.android.lib.media.base.WDMediaAssetType;
import com.jalnelix.android.lib.media.callback.AssetsCallback;
import com.jalnelix.android.lib.media.image.data.EditPhotoAsset;
import com.jalnelix.android.lib.media.state.CreativeStateManager;
import com.jalnelix.android.wdb.webview.util.ImageUtils;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.webview.R;
import com.qualator.lib.webview.external.BaseFileChooser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Export
public class DefaultFileChooser extends BaseFileChooser {

    /**
     * Starting value of mImageLimitCount, so the first multi-select request allows up to 9 images.
     */
    private static final int MAX_IMAGES_COUNT = 9;

    private static final int REQ_CAMERA = 2;
    private static final int REQ_CHOOSE = 3;

    public static final int FILE_CHOOSER_RESULT_CODE = 1;

    private final String TAG = "FileChooser";

    protected Context mContext;

    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadCallbacks;
    private String compressFilePath;
    private WebChromeClient.FileChooserParams mFileChooserParams;

    private Fragment mFragment;

    /**
     * Shared by every request on this instance and lowered after each delivered selection; nothing
     * shown resets it. Example: picking 4 images leaves 5 for the next multi-select request.
     */
    private int mImageLimitCount = MAX_IMAGES_COUNT;

    public DefaultFileChooser(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Fragment.getContext() is null when the fragment is not attached, which leaves mContext null;
     * launches still go through mFragment first.
     */
    public DefaultFileChooser(Fragment fragment) {
        this(fragment.getContext());
        mFragment = fragment;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // A request that arrives while a single-Uri callback is pending returns without storing or
        // answering uploadMsg.
        if(this.mUploadMessage != null)
        {
            return;
        }
        mUploadMessage = uploadMsg;
        selectImage();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // The base class gets the first chance; when it handles the request, nothing here is
        // stored or started.
        boolean result = super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        if(result)
        {
            return true;
        }
        // A null callback keeps whatever array callback is already stored.
        if(null != filePathCallback)
        {
            mUploadCallbacks = filePathCallback;
        }
        this.mFileChooserParams = fileChooserParams;
        selectImage();
        // Returning true tells the WebView that filePathCallback will be answered later, by
        // callBack or callBackMulti.
        return true;
    }

    @Override
    public void takePhotoVideoForResult(final Intent intent, final int code) {
        if (mContext instanceof Activity) {
            // The intent is launched directly only when both camera and write-storage are granted;
            // otherwise the request also asks for read-storage.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startActivityWithPermissionChecked(intent, code);
            } else {
                WDPermissions.init((Activity) mContext)
                        .withPermission(Manifest.permission.CAMERA)
                        .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .setPermissionListener(new OnPermissionListener() {
                            @Override
                            public void onGranted(List<String> list) {
                                startActivityWithPermissionChecked(intent, code);
                            }

                            @Override
                            public void onDenied(List<String> list) {
                                toast(mContext.getString(R.string.have_no_camera_permission));
                                // Answering with null releases the page's pending callback, so it
                                // does not wait for a file that will never arrive.
                                callBack(null);
                            }
                        })
                        .request();
            }
        } else {
            // Without an Activity no permission prompt can be built, so the intent is launched as
            // is.
            startActivityWithPermissionChecked(intent, code);
        }
    }

    @Override
    public void pickPhotoVideoForResult(final Intent intent, final int code) {
        if (mContext instanceof Activity) {
            // Picking needs only write-storage; a denial shows its own message and answers the
            // page with null.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startActivityWithPermissionChecked(intent, code);
            } else {
                WDPermissions.init((Activity) mContext)
                        .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .setPermissionListener(new OnPermissionListener() {
                            @Override
                            public void onGranted(List<String> list) {
                                startActivityWithPermissionChecked(intent, code);
                            }

                            @Override
                            public void onDenied(List<String> list) {
                                toast(mContext.getString(R.string.have_no_sd_permission));
                                callBack(null);
                            }
                        })
                        .request();
            }
        } else {
            startActivityWithPermissionChecked(intent, code);
        }
    }

    /**
     * 仅处理被授权以后的处理
     * camera && storage 授权
     */
    private void startActivityWithPermissionChecked(Intent intent, int code) {
        // Launch order is fragment, then Activity, then the Activity wrapped by a
        // MutableContextWrapper. The result goes to whichever of these started it. If none
        // matches, nothing launches and the page's callback stays pending.
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, code);
        } else if (mContext instanceof Activity) {
            ((Activity) mContext).startActivityForResult(intent, code);
        } else if (mContext instanceof MutableContextWrapper) {
            Context baseContext = ((MutableContextWrapper) mContext).getBaseContext();
            if (baseContext instanceof Activity) {
                ((Activity) baseContext).startActivityForResult(intent, code);
            }
        }
    }

    private void callBack(String filepath) {
        // An empty or null path becomes a null Uri, which reaches both callback styles as "no
        // file".
        Uri result = !TextUtils.isEmpty(filepath) ? Uri.parse(filepath) : null;
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
        if (mUploadCallbacks != null) {
            if (result == null) {
                mUploadCallbacks.onReceiveValue(null);
            } else {
                // The array callback gets a one-element array for a path, or null rather than an
                // empty array.
                mUploadCallbacks.onReceiveValue(new Uri[]{result});
            }
            mUploadCallbacks = null;
        }
    }

    /**
     * Delivers to the array callback only; a pending single-Uri callback is not answered here. A
     * null list is delivered as an empty array, not null.
     */
    private void callBackMulti(List<String> filepaths) {
        List<Uri> results = new ArrayList<>();
        if(null != filepaths)
        {
            for(String path : filepaths)
            {
                results.add(Uri.parse(path));
            }
        }
        if (mUploadCallbacks != null) {
            mUploadCallbacks.onReceiveValue(results.toArray(new Uri[]{}));
            mUploadCallbacks = null;
        }
    }

    private void selectImage(){
        File filesDir = ImageUtils.getTempImageDir();
        compressFilePath = new File(filesDir, String.valueOf(System.currentTimeMillis()) + ".jpg").getPath();
        Map<String, String> otherInfo = new HashMap<>();
        try {
            JSONObject extraCrop = new JSONObject();
            extraCrop.put("singleTabIndex", 1);
            otherInfo.put("extraCrop", extraCrop.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CreativeFacade creativeFacade = CreativeFacade.getInstance();
        // Read before startCreateFlow, so each result callback compares against the state that
        // existed before this chooser ran; the flow is finished only when this flag is true.
        final boolean shouldFinishCreateFlow = CreativeStateManager.getInstance().getCreativeState().stateInt() != 1;
        // Only the multi-select request (array callback present) uses mImageLimitCount; the
        // single-Uri path is limited to one image.
        creativeFacade.startCreateFlow(creativeFacade.createBusinessConfig()
                .setSelectMode(2)
                .setMediaAssetType(WDMediaAssetType.IMAGE)
                .setMaxTotalCount(mUploadCallbacks != null ? mImageLimitCount : 1)
                .setMaxImageCount(mUploadCallbacks != null ? mImageLimitCount : 1)
                .setScope("filechooser"));
        creativeFacade.addAssets(mContext, WDMediaAssetType.IMAGE, new AssetsCallback() {
                    @Override
                    public void onResult(List<AssetInterface> resultList) {
                        List<String> resultPaths = new ArrayList<String>();
                        // Each asset is cast to EditPhotoAsset, so another asset type would throw
                        // ClassCastException.
                        for (AssetInterface as : resultList) {
                            EditPhotoAsset ea = (EditPhotoAsset) as;
                            // Path preference is the new local path, then the crop path, then the
                            // raw path; an asset with none of them is skipped.
                            if (!TextUtils.isEmpty((ea.getNewLocalPath()))) {
                                resultPaths.add(wrapFileScheme(ea.getNewLocalPath()));
                            } else if (!TextUtils.isEmpty(ea.getCropPath())) {
                                resultPaths.add(wrapFileScheme(ea.getCropPath()));
                            } else if (!TextUtils.isEmpty(ea.getRawPath())) {
                                resultPaths.add(wrapFileScheme(ea.getRawPath()));
                            }
                        }
                        // Example: three paths with an array callback all go to callBackMulti, and
                        // the limit drops from 9 to 6. With only a single-Uri callback, just the
                        // first path is sent and the limit drops by one.
                        if(resultPaths.size() > 0)
                        {
                            if(mUploadCallbacks != null)
                            {
                                callBackMulti(resultPaths);
                                mImageLimitCount -= resultPaths.size();
                            }
                            else
                            {
                                callBack(resultPaths.get(0));
                                --mImageLimitCount;
                            }
                        }
                        else
                        {
                            // An empty result, such as every asset lacking a path, answers the
                            // page with null.
                            callBack(null);
                        }
                        if(shouldFinishCreateFlow){
                            CreativeFacade.getInstance().finishCreateFlow();
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        // Failure and cancel both release the page's callback with null before the
                        // flow is finished.
                        callBack(null);
                        if(shouldFinishCreateFlow){
                            CreativeFacade.getInstance().finishCreateFlow();
                        }
                    }

                    @Override
                    public void onCancel() {
                        callBack(null);
                        if(shouldFinishCreateFlow){
                            CreativeFacade.getInstance().finishCreateFlow();
                        }
                    }
                });
    }

    private String wrapFileScheme(String rawPath) {
        if (TextUtils.isEmpty(rawPath)) return rawPath;
        if (!rawPath.startsWith("file://")) {
            rawPath = "file://" + rawPath;
        }
        return rawPath;
    }

    private void toast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the base class consumes stop here; of the rest, only RESULT_CANCELED answers the
        // page, and other codes leave the callbacks pending.
        boolean handled = super.onActivityResultForBaseFileChooser(requestCode, resultCode, data);
        if (handled) {
            return;
        }
        // 用户放弃返回
        if (resultCode == Activity.RESULT_CANCELED) {
            callBack(null);
        }
    }
}
