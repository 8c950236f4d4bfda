/*
 * Opens a scanning screen and gets its result back through a broadcast. handlerQr stores the
 * listener and the needResult flag, registers a static receiver for the "finished" action and
 * starts CaptureActivity. When the broadcast arrives, the receiver optionally navigates to the
 * scanned text, passes it to the listener and unregisters itself. decodeQRImage works on its own
 * and decodes a code from a Bitmap with ZXing.
 */
package com.jalnelix.android.wdb.webview.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.fenvolin.nav.Nav;
import com.jalnelix.android.wdb.webview.zxing.activity.CaptureActivity;

import org.json.JSONObject;

public class QRCodeUtils {

    private static final String TAG = "QRCodeUtils";
    /**
     * Permission that senders must hold below API 33, where RECEIVER_NOT_EXPORTED is not
     * available.
     */
    private static final String RECEIVER_PERMISSION = "com.jalnelix.android.wdb.webview.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    private static OnScanFinishListener mListener;
    /**
     * One receiver shared by all calls. It is unregistered after each result, which is why
     * handlerQr registers it every time.
     */
    private static QrCodeReceiver receiver = new QrCodeReceiver();
    /**
     * True only when the page passes needResult 1. In that case the scanned text is also opened
     * through Nav.
     */
    private static boolean needResult;

    public interface OnScanFinishListener {
        void onScanFinished(String qrCode);
    }

    public static void handlerQr(Context context, JSONObject params, OnScanFinishListener listener) {
        if (context != null) {
            mListener = listener;
            // A second call before any result replaces the listener and the flag.
            needResult = params.optInt("needResult") == 1;
            registerBroadcast(context);
            openQRCodeCameraActivity(context);
        }
    }

    private static void openQRCodeCameraActivity(Context context) {
        Intent intent = new Intent(context, CaptureActivity.class);
        if (context instanceof Activity) {
            context.startActivity(intent);
        } else {
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private static void registerBroadcast(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("finished");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Only apps signed like this one hold the permission, so no other app reaches the receiver.
            context.registerReceiver(receiver, filter, RECEIVER_PERMISSION, null);
        }
    }

    private static void unRegisterBroadcast(Context context) {
        context.unregisterReceiver(receiver);
    }

    private static void releaseAll(Context context) {
        mListener = null;
        unRegisterBroadcast(context);
    }

    private static class QrCodeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Navigation happens first, then the listener runs. Afterwards the listener is cleared
            // and the receiver unregistered, so later broadcasts go unheard until handlerQr runs
            // again.
            if ("finished".equals(intent.getAction())) {
                String result = intent.getStringExtra("result");
                if (needResult) {
                    Nav.from(context).allowEscape().toUri(result);
                }
                if (mListener != null) {
                    mListener.onScanFinished(result);
                }
                releaseAll(context);
            }
        }
    }

    /**
     * Copies every pixel into one int array, so memory grows with width times height (a 1000x1000
     * bitmap needs 1,000,000 ints). Returns null for a null bitmap or when no code is found.
     */
    public static Result decodeQRImage(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Result result = null;
        // 解析原始bitmap字节数据
        int[] intArray = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(intArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        LuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), intArray);

        BinaryBitmap binBitmap = new BinaryBitmap(new HybridBinarizer(source));

        MultiFormatReader reader = new MultiFormatReader();
        try {
            result = reader.decode(binBitmap);
        } catch (NotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

}
