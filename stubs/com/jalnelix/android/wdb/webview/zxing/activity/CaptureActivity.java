// Stand-in for the QR capture screen, whose camera pipeline is not in the tree (the camera is a
// device): it shows a ViewfinderView; a decoded result is broadcast as ACTION_FINISHED with the
// text under RESULT, and the screen finishes. The camera calls do nothing.
package com.jalnelix.android.wdb.webview.zxing.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.google.zxing.Result;
import com.jalnelix.android.wdb.webview.zxing.view.ViewfinderView;

public class CaptureActivity extends BaseCaptureActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ViewfinderView viewfinderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewfinderView = new ViewfinderView(this);
        setContentView(viewfinderView);
    }

    @Override
    public void handleDecode(Result result, Bitmap barcode) {
        sendBroadcast(new Intent(ACTION_FINISHED).setPackage(getPackageName()).putExtra(RESULT, result.getText()));
        finish();
    }

    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    @Override
    public void drawViewfinder() {
        viewfinderView.invalidate();
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void sendResetCameraMessage() {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
