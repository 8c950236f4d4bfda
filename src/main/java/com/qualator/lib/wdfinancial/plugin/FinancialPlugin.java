/*
 * Serves four web bridge actions under one module name: device info, current coordinates, closing
 * the hosting activity, and taking a photo. handle picks the action by comparing identifiers
 * case-insensitively and answers through the ICallback it was given. The location and camera
 * actions check runtime permissions first and, when any is missing, continue from the permission
 * listener's granted callback. The camera action spans several calls: handle stores the callback
 * and image limits in fields, openCamera records the temp file and launches capture, and
 * onActivityResult reads those fields later to return a base64 JPEG.
 */
package com.qualator.lib.wdfinancial.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.FileProvider;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;
import com.fenvolin.lib.wdpermission.Permission;
import com.fenvolin.lib.wdpermission.RequestListener;
import com.fenvolin.lib.wdpermission.WDPermission;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.jalnelix.androd.lib.toast.ToastManager;
import com.jalnelix.android.lib.ut.WDUT;
import com.qualator.lib.wdjsbridge.interfaces.IActivityPlugin;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import webview.util.ImageFileUtil;
import webview.util.JsonParamUtil;
import webview.util.JsonResultBuilder;
import webview.util.ScreenUtil;

public class FinancialPlugin implements IActivityPlugin {
    /**
     * Name returned by module(); the bridge pairs it with the identifiers below.
     */
    private static final String KEY_FINANCIAL = "WDJSBridge";

    /**
     * 获取硬件信息
     */
    private static final String KEY_ACTION_GET_DEVICE_INFO = "getSystemInfo";

    /**
     * 获取地址信息
     */
    private static final String KEY_ACTION_GET_LOCATION = "getLocation";

    /**
     * 关闭h5容器
     */
    private static final String KEY_ACTION_CLOSE_PAGE = "popWebView";

    /**
     * 使用相机
     */
    private static final String KEY_ACTION_CAMERA = "chooseImage";

    /**
     * 默认最大长度400k
     */
    private static final int DEFAULT_LENGTH = 400 * 1024;

    /**
     * onActivityResult matches this code to recognise the capture result.
     */
    private static final int REQ_CODE_CAMERA = 1001;

    /**
     * Scale handed to toJpegBase64 when the request gives no defaultScale.
     */
    private static final double DEFAULT_SCALE = 0.95;

    private FragmentActivity context;
    private static Logger logger = LoggerFactory.getLogger(FinancialPlugin.class);
    private final WDPermission wdPermission;

    /**
     * maxLength and defaultScale are overwritten by each chooseImage request and read in
     * onActivityResult, so a newer request replaces the values of an earlier one that is still
     * pending.
     */
    private int maxLength = DEFAULT_LENGTH;
    private double defaultScale = DEFAULT_SCALE;

    /**
     * The activity is used for permission requests, screen size, launching the camera and closing
     * the page.
     */
    public FinancialPlugin(FragmentActivity context) {
        this.context = context;
        wdPermission = new WDPermission(context);
    }

    @Override
    public String module() {
        return KEY_FINANCIAL;
    }

    @Override
    public List<String> identifiers() {
        List<String> list = new ArrayList<>();
        list.add(KEY_ACTION_GET_DEVICE_INFO);
        list.add(KEY_ACTION_GET_LOCATION);
        list.add(KEY_ACTION_CLOSE_PAGE);
        list.add(KEY_ACTION_CAMERA);
        return list;
    }

    @Override
    public void handle(String identifier, JSONObject param, final ICallback responseCallback) {
        logger.d("identifier:" + identifier + " param:" + param);

        // Because equalsIgnoreCase is used, "GETSYSTEMINFO" also matches; a null identifier
        // matches no branch and gets "not supported".
        if (KEY_ACTION_GET_DEVICE_INFO.equalsIgnoreCase(identifier)) {
            JsonResultBuilder map = new JsonResultBuilder();
            map.put("cuid", WDUT.getCUIDSync());
            map.put("brand", Build.BRAND);
            map.put("model", Build.MODEL);
            // BASE_OS exists only from API 23 (M), so older devices report an empty string.
            map.put("os", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Build.VERSION.BASE_OS : "");
            map.put("os_version", Build.VERSION.RELEASE);
            map.put("w", ScreenUtil.getScreenWidth(context));
            map.put("h", ScreenUtil.getScreenHeight(context));
            responseCallback.onSuccess(map.build());
        } else if (KEY_ACTION_GET_LOCATION.equalsIgnoreCase(identifier)){
            // Only fine location is checked; if it is granted, getLocation runs at once, otherwise
            // it runs from onPermissionGranted after the user agrees.
            if (!wdPermission.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                wdPermission.request(new RequestListener() {
                    @Override
                    public void onPermissionGranted() {
                        getLocation(responseCallback);
                    }

                    @Override
                    public void onPermissionDenied(WDPermission wdPermission, List<Permission> deniedPermissions) {
                        logger.d("onShowRationale wdPermission=" + wdPermission.toString());
                        ToastManager.appDefaultToast(context, "");
                        // The denied, rationale and never-ask-again paths all fail the request
                        // with the same message.
                        responseCallback.onFail("未获得相关权限");
                    }

                    @Override
                    public void onShowRationale(WDPermission wdPermission, List<Permission> deniedPermissions) {
                        responseCallback.onFail("未获得相关权限");
                        logger.d("onShowRationale wdPermission=" + wdPermission.toString());
                    }

                    @Override
                    public void onNeverAskAgain(WDPermission wdPermission, List<Permission> neverAskAgainPermissions) {
                        responseCallback.onFail("未获得相关权限");
                        logger.d("onNeverAskAgain wdPermission=" + wdPermission.toString());
                    }
                }, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
            } else {
                getLocation(responseCallback);
            }
        } else if (KEY_ACTION_CLOSE_PAGE.equalsIgnoreCase(identifier)) {
            // An activity that is already finishing is left alone; this action sends no callback
            // either way.
            if (context != null && !context.isFinishing()) {
                context.finish();
            }
        } else if (KEY_ACTION_CAMERA.equalsIgnoreCase(identifier)) {
            // Kept in a field because onActivityResult receives no callback of its own.
            callback = responseCallback;
            // A dType of 1 sets isFront; any other value gives false.
            final boolean isFront = JsonParamUtil.optInt(param, "dType") == 1;
            defaultScale = JsonParamUtil.optDouble(param, "defaultScale", DEFAULT_SCALE);
            maxLength = JsonParamUtil.optInt(param, "maxLength", DEFAULT_LENGTH);
            // Both camera and storage access are needed; if either is missing, both are requested
            // together.
            if (!wdPermission.isGranted(Manifest.permission.CAMERA)
                    || !wdPermission.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                wdPermission.request(new RequestListener() {
                    @Override
                    public void onPermissionGranted() {
                        // If no temp file can be made or the intent cannot start, the stored
                        // callback is cleared so a later result does not reuse it.
                        if (!openCamera(isFront)) {
                            if (responseCallback != null) {
                                responseCallback.onFail("camera error");
                                callback = null;
                            }
                        }
                    }

                    @Override
                    public void onPermissionDenied(WDPermission wdPermission, List<Permission> deniedPermissions) {
                        responseCallback.onFail("camera error");
                    }

                    @Override
                    public void onShowRationale(WDPermission wdPermission, List<Permission> deniedPermissions) {
                        responseCallback.onFail("camera error");
                    }

                    @Override
                    public void onNeverAskAgain(WDPermission wdPermission, List<Permission> neverAskAgainPermissions) {
                        responseCallback.onFail("camera error");
                    }
                }, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
            } else {
                openCamera(isFront);
            }
        } else {
            logger.wu("wd-financial", "scene", new Object[]{identifier});
            responseCallback.onFail("not supported");
        }
    }

    /**
     * Answers immediately from the last known location when there is one; otherwise it starts an
     * update request and answers from the first callback.
     */
    private void getLocation(final ICallback responseCallback) {
        final TencentLocationManager locationManager = TencentLocationManager.getInstance(context);
        final TencentLocation location = locationManager.getLastKnownLocation();
        if (location != null) {
            JsonResultBuilder map = new JsonResultBuilder();
            map.put("locationEnabled", true);
            map.put("latitude", location.getLatitude());
            map.put("longitude", location.getLongitude());
            responseCallback.onSuccess(map.build());
        } else {
            //如果没有拿到给次定位
            final TencentLocationRequest request = TencentLocationRequest.create()
                    .setRequestLevel(4)
                    .setAllowGPS(false)
                    .setAllowCache(true)
                    .setInterval(100);
            // The request built above asks for level 4 with GPS off, cache allowed and a 100 ms
            // interval; this listener answers from the first fix it receives, success or failure,
            // and then removes itself from the manager.
            final TencentLocationListener locationListener = new TencentLocationListener() {
                @Override
                public synchronized void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
                    // A null location is reported as a failure; the error code and reason are only
                    // passed in, not forwarded.
                    if (tencentLocation != null) {
                        JsonResultBuilder map = new JsonResultBuilder();
                        map.put("locationEnabled", true);
                        map.put("latitude", tencentLocation.getLatitude());
                        map.put("longitude", tencentLocation.getLongitude());
                        responseCallback.onSuccess(map.build());
                    } else {
                        responseCallback.onFail("获取失败");
                    }
                    locationManager.removeUpdates(this);
                }

                @Override
                public void onStatusUpdate(String name, int status, String desc) {

                }
            };
            // The update request is made on the main thread, 500 ms after this call returns.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    locationManager.requestLocationUpdates(request, locationListener);
                }
            }, 500L);
        }
    }

    /**
     * Set by openCamera as the file the camera writes into; onActivityResult reads it back.
     */
    private File mTempFile;
    private Uri mTempFileUri;

    /**
     * Callback of the pending camera request; set in handle and cleared only when openCamera fails
     * after a permission grant.
     */
    private ICallback callback;

    /**
     * 打开相机拍照
     *
     * @return 返回是否成功打开
     */
    private boolean openCamera(boolean isFront) {
        // Returning false here lets the permission path report "camera error".
        mTempFile = ImageFileUtil.createTempImageFile(context, ".png");
        if (mTempFile == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mTempFileUri = FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + ".wdfinancial.fileprovider", mTempFile);
        } else {
            mTempFileUri = Uri.fromFile(mTempFile);
        }

        try {
            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
            // The result returns to onActivityResult under REQ_CODE_CAMERA; any exception while
            // starting, such as no camera app, makes this return false.
            context.startActivityForResult(openCameraIntent, REQ_CODE_CAMERA);
        } catch (Exception e) {
            logger.e("to Camera exception", e);
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored here.
        if (requestCode == REQ_CODE_CAMERA) {
            if (resultCode == Activity.RESULT_OK && mTempFile != null) {
                // Passes the photo's path with the latest request's scale and length limit; with
                // defaults these are 0.95 and 409600 (400 * 1024).
                String value = ImageFileUtil.toJpegBase64(mTempFile.getAbsolutePath(), defaultScale, maxLength);
                if (callback != null) {
                    try {
                        JsonResultBuilder resultMap = new JsonResultBuilder();
                        JSONArray image = new JSONArray();
                        // The result shape is {"image": ["data:image/jpeg;base64,<value>"]}: a
                        // one-element array holding a data URI.
                        image.put("data:image/jpeg;base64," + value);
                        resultMap.put("image", image);
                        callback.onSuccess(resultMap.build());
                    } catch (Exception e) {
                        // A failure here is only logged; the page gets neither success nor
                        // failure.
                        logger.d(e);
                    }
                }
            } else if (callback != null) {
                // A cancelled capture, or a missing temp file, is reported as "camera error".
                callback.onFail("camera error");
            }
        }
    }
}
