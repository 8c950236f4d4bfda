/*
 * Contract for a camera scan screen that handles surface lifecycle callbacks and exposes its
 * viewfinder, message handler, viewfinder redraw and camera reset to helpers.
 */
package com.jalnelix.android.wdb.webview.zxing.activity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.Result;
import com.fenvolin.compat.BaseActivity;
import com.jalnelix.android.wdb.webview.zxing.view.ViewfinderView;

public abstract class BaseCaptureActivity extends BaseActivity implements SurfaceHolder.Callback {


    public static final String ACTION_FINISHED = "finished";
    public static final String RESULT = "result";

    /**
     * Receives each decoded result together with the captured barcode bitmap.
     */
    public abstract void handleDecode(Result result, Bitmap barcode);

    public abstract ViewfinderView getViewfinderView();

    public abstract void drawViewfinder();

    public abstract Handler getHandler();

    public abstract void sendResetCameraMessage();
}
