/*
 * Base frame for share cards that can render themselves into an RGB_565 bitmap, but only after a
 * QR code has been built successfully. Every constructor calls the subclass hook init() right
 * after the superclass constructor, so subclasses build their content there. buildQRCode records
 * its outcome in mQRCodeOK, and both snapshot methods return null while that flag is false. For
 * each snapshot, the foreground is cleared and an opaque background is set before drawing;
 * afterwards the foreground is covered with the background color again and the background is made
 * transparent.
 */
package com.jalnelix.android.wdb.webview.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import androidx.annotation.ColorRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.fenvolin.qualator.buyer.R;
import com.jalnelix.android.wdb.business.tool.QRCodeUtil;

public abstract class AbsShareView extends FrameLayout {

    /**
     * Starts false and is set only by buildQRCode, so it reflects the most recent QR build.
     */
    private boolean mQRCodeOK;

    public AbsShareView(Context context) {
        super(context);
        init();
    }

    public AbsShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbsShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public AbsShareView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    protected abstract void init();

    public boolean isQRCodeOK() {
        return mQRCodeOK;
    }

    /**
     * Uses the current measured size, so the view must already be measured; createBitmap rejects a
     * zero width or height.
     */
    public Bitmap getFixedView() {
        Bitmap bitmap = null;
        if (!mQRCodeOK) {
            return bitmap;
        }
        setForegroundColor(android.R.color.transparent);
        setBackgroundColor(getResources().getColor(R.color.wdb_background));

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bitmap);
        // Re-applies the existing bounds before drawing, so the canvas gets the view's current
        // layout.
        layout(getLeft(), getTop(), getRight(), getBottom());
        draw(c);

        setForegroundColor(R.color.wdb_background);
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        return bitmap;
    }

    /**
     * Same snapshot at a fixed 375 x 667 dp; at density 3 this gives 1125 x 2001 pixels.
     */
    public Bitmap getPosterFixedView() {
        Bitmap bitmap = null;
        if (!mQRCodeOK) {
            return bitmap;
        }
        setForegroundColor(android.R.color.transparent);
        setBackgroundColor(getResources().getColor(R.color.wdb_background));

        int width = dp2px(375);
        int height = dp2px(667);
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bitmap);
        layout(getLeft(), getTop(), getRight(), getBottom());
        draw(c);

        setForegroundColor(R.color.wdb_background);
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        return bitmap;
    }

    public void setForegroundColor(@ColorRes int color) {
        setForeground(new ColorDrawable(getResources().getColor(color)));
    }

    /**
     * Builds a square code of the dimension-resource size with low error correction and an
     * optional app logo; a null result clears mQRCodeOK.
     */
    protected Bitmap buildQRCode(String jumpUrl, boolean isNeedLogo) {
        Bitmap logo = null;
        if (isNeedLogo) {
            logo = BitmapFactory.decodeResource(getResources(), R.drawable.wdb_app_logo);
        }
        int size = getResources().getDimensionPixelSize(R.dimen.wdb_qrcode_size);
        Bitmap bitmap = QRCodeUtil.createQRImage(jumpUrl, size, size, logo, ErrorCorrectionLevel.L);
        mQRCodeOK = bitmap != null;
        return bitmap;
    }

    private int dp2px(float dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 375 dp at density 2.75 gives 1031.25 + 0.5, truncated to
        // 1031.
        return (int)(dp * scale + 0.5f);
    }
}
