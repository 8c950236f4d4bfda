/*
 * Downloads a list of file URLs from the page one at a time, after storage permission is granted.
 * handle asks for WRITE_EXTERNAL_STORAGE through PermissionHelper, then shows a non-cancelable
 * LoadingDialog, copies the "files" array into fileUrls and starts the first download. Each
 * ImageSaveUtil callback posts a message to a main-thread Handler. The Handler starts the next URL
 * on success; after the last file or on any failure it dismisses the dialog and replies "result"
 * "0" or "-1". callback, fileUrls, loadingDialog and the handler's position live in fields reused
 * by each run. A denied permission replies "-2".
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalnelix.android.wdb.business.tool.ImageSaveUtil;
import com.jalnelix.android.wdb.business.tool.PermissionHelper;
import com.jalnelix.android.wdb.webview.R;
import com.jalnelix.android.wdb.webview.plugin.ActivityAwarePlugin;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@JSBridgeInject
public class FileDownloadPlugin extends ActivityAwarePlugin {

    /**
     * Replaced on every handle call; read by the handler and the permission callbacks.
     */
    private ICallback callback;
    /**
     * Cleared and refilled at the start of each granted run; the handler indexes it with position.
     */
    private List<String> fileUrls = new ArrayList<>();

    public FileDownloadPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifier = new ArrayList<>();
        identifier.add("fileDownload");
        return identifier;
    }

    /**
     * Bound to the main looper, so the download callbacks' messages are handled on the UI thread,
     * where the dialog is dismissed and the next download starts.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        // Index of the file now downloading; set back to 0 when a run ends either way.
        private int position = 0;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 下载完成
            if (msg.what == 0) {
                // With three URLs, successes at positions 0 and 1 advance to 1 and 2. The success
                // at 2 equals size - 1, so the reply is sent and position returns to 0.
                if (position == fileUrls.size() - 1 && callback != null) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("result", "0");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onSuccess(result);
                    loadingDialog.dismiss();
                    position = 0;
                } else {
                    position++;
                    downloadFile(fileUrls.get(position));
                }
            } else {
                // Any non-zero what, posted as -1 on failure or cancel, ends the whole run at
                // once, and the remaining URLs are not tried.
                JSONObject result = new JSONObject();
                try {
                    result.put("result", "-1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onSuccess(result);
                loadingDialog.dismiss();
                // A failed list starts again from its first file at the next call, not past the end.
                position = 0;
            }
        }
    };
    private LoadingDialog loadingDialog;

    @Override
    public void handle(String action, final JSONObject data, ICallback callback) {
        this.callback = callback;
        new PermissionHelper.Builder().permission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}).deniedTip("已禁止使用存储权限，如需正常使用请到设置中更改").neverAskTip(true, "请在设置中开启存储空间权限，以正常保存图片").build().prepare(getContext(), new PermissionHelper.PermissionCallback() {
            public void onGranted() {
                // The dialog is shown before parsing so it covers the whole run; each exit path
                // below dismisses it.
                loadingDialog = new LoadingDialog(getContext());
                loadingDialog.setCancelable(false);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.showMessage("");
                fileUrls.clear();
                try {
                    // A missing or non-array "files" throws and ends in onFail with an empty
                    // message.
                    JSONArray array = data.getJSONArray("files");
                    for (int i = 0; i < array.length(); i++) {
                        fileUrls.add(array.getString(i));
                    }
                    // An empty list is answered with onFail before fileUrls.get(0) is reached.
                    if (fileUrls.size() == 0) {
                        FileDownloadPlugin.this.callback.onFail("");
                        loadingDialog.dismiss();
                        return;
                    }
                    downloadFile(fileUrls.get(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                    FileDownloadPlugin.this.callback.onFail("");
                    loadingDialog.dismiss();
                }
            }

            // Denial and never-ask-again both reply "-2" through onSuccess; no dialog has been
            // shown on these paths.
            public void onDenied() {
                JSONObject result = new JSONObject();
                try {
                    result.put("result", "-2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                FileDownloadPlugin.this.callback.onSuccess(result);
            }

            public void onNeverAskAgain() {
                JSONObject result = new JSONObject();
                try {
                    result.put("result", "-2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                FileDownloadPlugin.this.callback.onSuccess(result);
            }
        });

    }

    /**
     * The callbacks only post messages; the handler decides what happens next. onProgress is
     * ignored.
     */
    private void downloadFile(String url) {
        ImageSaveUtil.downloadImageAsync(getContext(), url, true, new ImageSaveUtil.DownloadCallback() {
            public void onSuccess(String path) {
                handler.sendEmptyMessage(0);
            }

            public void onProgress(float progress) {

            }

            public void onFailure(Throwable t) {
                handler.sendEmptyMessage(-1);
            }

            public void onCancel() {
                handler.sendEmptyMessage(-1);
            }
        });
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    /**
     * Dialog with an optional message line. Android calls onCreate during the first show, so
     * showMessage calls show before touching messageView.
     */
    public static class LoadingDialog extends AlertDialog {

        private TextView messageView;

        public LoadingDialog(Context context) {
            super(context, R.style.TransparentDialog);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.plugin_loading_dialog);
            messageView = findViewById(R.id.loading_message);
        }

        public void showMessage(String message) {
            show();
            // An empty message hides the text view and leaves the rest of the layout as it is.
            if (TextUtils.isEmpty(message)) {
                messageView.setText("");
                messageView.setVisibility(View.GONE);
            } else {
                messageView.setText(message);
                messageView.setVisibility(View.VISIBLE);
            }
        }
    }
}
