/*
 * Bridges a web page's file-input requests to the camera or the system content picker, and passes
 * the chosen file back to the page. onShowFileChooser and the three-argument openFileChooser store
 * the page's callback in a field. They then either build a camera intent with an output file or
 * launch a picker intent. The host Activity must later forward its activity results to
 * onActivityResultForBaseFileChooser, which matches the two request codes and answers each stored
 * callback once before clearing it. Camera capture starts through the abstract
 * takePhotoVideoForResult, while picking goes through startActivityForResult on the context, which
 * therefore has to be an Activity.
 */
package com.qualator.lib.webview.external;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.qualator.lib.webview.external.listener.IFileChooser;
import com.yl.lib.privacy_proxy.PrivacyProxyCall;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class BaseFileChooser implements IFileChooser {

    /**
     * Single-URI callback from the older openFileChooser entry; it is cleared right after it
     * receives a value.
     */
    private ValueCallback<Uri> mCaptureUploadCallback;
    /**
     * Multi-URI callback from onShowFileChooser; it is cleared right after it receives a value, so
     * a later result cannot reach it twice.
     */
    private ValueCallback<Uri[]> mCaptureUploadCallbacks;
    private Context mContext;
    /**
     * Only modes in this set are tried by parse. Each pattern anchors a different prefix, so the
     * unordered iteration cannot change which mode matches.
     */
    private Set<CaptureMode> captureModeSet = new HashSet<>();

    /**
     * Request codes the host must pass through unchanged, so the result handler can tell a picker
     * result from a camera result.
     */
    private static final int REQ_MEDIA_PICK = 9998;
    private static final int REQ_CAMERA_CAPTURE = 9999;

    /**
     * Target file of the current camera capture, set by setOutput only when a camera app resolves;
     * the camera result is read from this path.
     */
    private File mTakeCaptureFile;

    /**
     * 调用拍照和本地多媒体的方式
     */
    public enum CaptureMode {
        IMAGE("^image/*"), VIDEO("^video/*"), AUDIO("^audio/*");

        String pattern;

        CaptureMode(String pattern) {
            this.pattern = pattern;
        }

        public String getPattern() {
            return pattern;
        }
    }

    public BaseFileChooser(Context context) {
        mContext = context;
        captureModeSet.add(CaptureMode.IMAGE);
        captureModeSet.add(CaptureMode.VIDEO);
        captureModeSet.add(CaptureMode.AUDIO);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Without params there is no accept type or capture flag to go on, so the request is
        // declined.
        if (fileChooserParams == null) {
            return false;
        }
        mCaptureUploadCallbacks = filePathCallback;
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        fileChooserParams.createIntent();
        boolean capture = fileChooserParams.isCaptureEnabled();
        // When capture is requested, the first accept type decides between camera and picker in
        // handleCapture. Without capture, only a video type opens the picker: accept "video/mp4"
        // resolves to VIDEO and starts the picker with the SDK-built intent, while "image/png"
        // returns false.
        if (capture) {
            return handleCapture(mContext, acceptTypes, fileChooserParams.createIntent());
        } else if (parse(acceptTypes) == CaptureMode.VIDEO) {
            Intent intent = fileChooserParams.createIntent();
            if (mContext == null) {
                return false;
            }
            // Checks that some activity can handle the intent before launching it, so the request
            // is declined rather than startActivityForResult throwing ActivityNotFoundException.
            ResolveInfo detail = mContext.getPackageManager().
                    resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (detail != null) {
                pickPhotoVideoForResult(intent, REQ_MEDIA_PICK);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 打开拍摄本地多媒体的接口
     *
     * @param uploadMsg   回调接口的信息实例
     * @param acceptType  拍摄多媒体的类型
     * @param cameraTypes 拍摄多媒体的类型
     */
    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String cameraTypes) {

        // Capture runs only when both the accept type and the camera type are non-empty.
        // Otherwise, or if handleCapture declines, the single-argument overload takes the request.
        boolean capture = !TextUtils.isEmpty(cameraTypes);
        capture = capture && !TextUtils.isEmpty(acceptType);
        capture = capture && !TextUtils.isEmpty(cameraTypes);

        boolean handleRet = false;
        if (capture) {
            // Stored before handleCapture so the later activity result can reach it.
            mCaptureUploadCallback = uploadMsg;
            handleRet = handleCapture(mContext, new String[]{acceptType}, null);
        }

        if (!handleRet) {
            openFileChooser(uploadMsg);
        }
    }


    /**
     * Returns false only for a null or empty type list; otherwise it launches something and
     * returns true. A type matching a mode gets a fresh camera intent, and the passed intent is
     * ignored. Any other type goes to the picker, using the passed intent or, when that is null, a
     * get-content intent for all types.
     */
    private boolean handleCapture(Context context, String[] acceptTypes, Intent intent) {
        if (acceptTypes == null || acceptTypes.length == 0) {
            return false;
        }
        Intent takeIntent = intent;
        CaptureMode mode = parse(acceptTypes);
        if (mode != null) {
            takeIntent = buildTakeIntent(context, mode);
        } else {
            pickPhotoVideoForResult(ensureIntent(takeIntent), REQ_MEDIA_PICK);
            return true;
        }
        takePhotoVideoForResult(takeIntent, REQ_CAMERA_CAPTURE);
        return true;
    }

    /**
     * webview 拍摄本地多媒体的类型解析
     *
     * @param acceptTypes 类型
     * @return {@link CaptureMode}
     */
    private CaptureMode parse(String[] acceptTypes) {
        if (acceptTypes == null || acceptTypes.length == 0) {
            return null;
        }
        // Only the first accept type is examined; later entries are ignored.
        String type = acceptTypes[0];
        for (CaptureMode m : captureModeSet) {
            if (Pattern.compile(m.getPattern()).matcher(type).find()) {
                return m;
            }
        }
        return null;
    }

    /**
     * 确保Intent 不为空
     *
     * @param takeIntent intent实例
     * @return intent
     */
    private Intent ensureIntent(Intent takeIntent) {
        Intent intent = takeIntent;
        // The fallback lets any openable file of any type be chosen.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
        }
        return intent;
    }

    /**
     * 从本地多媒体里选择的接口
     *
     * @param intent      对应点击事件的拍摄Intent or getContent Intent
     * @param requestCode 回调时对应事件code
     */
    public void pickPhotoVideoForResult(Intent intent, int requestCode) {
        // With no context, or one that is not an Activity, nothing is launched and no result will
        // arrive for this request.
        if (null == mContext) {
            return;
        }
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 拍摄多媒体的接口
     *
     * @param intent      拍摄Intent
     * @param requestCode 回调时对应事件code
     */
    public abstract void takePhotoVideoForResult(Intent intent, int requestCode);

    /**
     * 处理onActivityResult 返回的结果，在宿主 Activity调用
     *
     * @param requestCode 请求code
     * @param resultCode  结果code
     * @param data        返回的数据
     * @return 是否消费此次事件
     */
    protected boolean onActivityResultForBaseFileChooser(int requestCode, int resultCode, @Nullable Intent data) {
        // For camera results, any outcome other than OK or CANCELED falls through to return false.
        if (requestCode == REQ_CAMERA_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                if (mCaptureUploadCallback == null && mCaptureUploadCallbacks == null) {
                    callbackForCapture(null);
                    return true;
                }
                // A missing target file record, or a camera app that wrote no file, both answer
                // the page with null.
                if (mTakeCaptureFile == null) {
                    callbackForCapture(null);
                    return true;
                }
                File file = new File(mTakeCaptureFile.getPath());
                if (!file.exists()) {
                    callbackForCapture(null);
                    return true;
                }
                // This is a file URI of the target even when the camera was handed a content URI
                // in setOutput.
                final Uri uri = Uri.fromFile(file);
                callbackForCapture(uri);
                return true;
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callbackForCapture(null);
                return true;
            }
        } else if (requestCode == REQ_MEDIA_PICK) {
            if (resultCode == Activity.RESULT_OK) {
                // Example: picking one photo with OK first gives the multi-URI callback the parsed
                // URIs and clears it. The callbackForCapture call below then reaches only the
                // single-URI callback, with data's URI. Picker results are consumed whatever the
                // result code.
                if (mCaptureUploadCallbacks != null) {
                    final Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                    mCaptureUploadCallbacks.onReceiveValue(result);
                    mCaptureUploadCallbacks = null;
                }
                callbackForCapture(data == null ? null : data.getData());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callbackForCapture(null);
            }
            return true;
        }
        return false;
    }


    /**
     * Sends the URI to whichever callbacks are still pending. The multi-URI callback gets a
     * one-element array, or null when there is no URI.
     */
    private void callbackForCapture(Uri uri) {
        if (mCaptureUploadCallback != null) {
            mCaptureUploadCallback.onReceiveValue(uri);
            mCaptureUploadCallback = null;
        }
        if (mCaptureUploadCallbacks != null) {
            if (uri == null) {
                mCaptureUploadCallbacks.onReceiveValue(null);
            } else {
                mCaptureUploadCallbacks.onReceiveValue(new Uri[]{uri});
            }
            mCaptureUploadCallbacks = null;
        }
    }

    /**
     * 构建拍摄多媒体的Intent
     *
     * @param context 宿主context对象
     * @param mode    拍摄多媒体的类型
     * @return Intent
     */

    public Intent buildTakeIntent(Context context, CaptureMode mode) {
        // Video mode asks for video capture; image and audio modes both ask for a still photo.
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (mode == CaptureMode.VIDEO) {
            intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
        } else {
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        return setOutput(context, intent, mode);
    }

    /**
     * 设置拍摄多媒体存放的路径
     *
     * @param context 宿主context对象
     * @param intent  拍摄多媒体的Intent
     * @param mode    拍摄多媒体的类型
     * @return Intent
     */
    public Intent setOutput(Context context, Intent intent, CaptureMode mode) {
        // When no activity can handle the intent, no output is set and mTakeCaptureFile is left
        // unchanged.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            // 创建临时文件
            if (existSDCard()) {
                // The base folder is a camera subfolder under the app's external DCIM folder when
                // external storage is mounted, and under internal files otherwise.
                mTakeCaptureFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), "camera");
            } else {
                mTakeCaptureFile = new File(context.getFilesDir(), "camera");
            }
            // The name is prefix + yyyyMMdd_HHmmss + suffix. Audio mode gets neither prefix nor
            // suffix, so its name is the bare timestamp.
            if (mode == CaptureMode.VIDEO) {
                mTakeCaptureFile = createFile(mTakeCaptureFile, "VIDEO_", ".mp4");
            } else if (mode == CaptureMode.IMAGE) {
                mTakeCaptureFile = createFile(mTakeCaptureFile, "IMG_", ".jpg");
            } else {
                mTakeCaptureFile = createFile(mTakeCaptureFile, "", "");
            }
            // On Android N and above, a content URI from FileProvider under authority package name
            // + ".webview.provider" is used, and read and write access is granted to every app
            // that can handle the intent. If any of this throws, a file URI is used instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                try {
                    final Uri uri = FileProvider.getUriForFile(context,
                            context.getPackageName() + ".webview.provider", mTakeCaptureFile);
                    List<ResolveInfo> resInfoList =
                            PrivacyProxyCall.Proxy.queryIntentActivities(context.getPackageManager(), intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                } catch (Exception e) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTakeCaptureFile));
                }
            } else {
                // Below N the camera is handed a plain file URI.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTakeCaptureFile));
            }
        }
        return intent;
    }

    /**
     * 检测sdcard是否存在可读
     *
     * @return true 可读
     */
    public static boolean existSDCard() {
        // True only for MEDIA_MOUNTED, so read-only media counts as absent.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 创建文件
     *
     * @param file   需要创建的路径
     * @param prefix 前缀
     * @param suffix 后缀
     * @return {@link File}
     */
    public static File createFile(File file, String prefix, String suffix) {
        // Creates the folder tree if needed; only the folder is made, and the returned file itself
        // is not created. Two calls in the same second with the same prefix give the same name.
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
        String filename;
        // The locale only fixes the digits and format; the time zone is the device default.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
        filename = prefix + timeStampFormat.format(new Date(System.currentTimeMillis())) + suffix;
        return new File(file, filename);
    }

    /**
     * The three-argument overload falls back to this method whenever no capture is started; here
     * it does nothing.
     */
    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {

    }
}
