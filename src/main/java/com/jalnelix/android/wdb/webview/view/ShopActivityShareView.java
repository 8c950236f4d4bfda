/*
 * Builds an off-screen share card for a shop activity: a full-screen background picture, the shop
 * logo and name, and a QR code for the shop link. bindData starts both picture loads and sets the
 * QR image. Each successful load sets its own flag and calls notifyIfReady, which reports through
 * ShareReadyListener only once both pictures and the QR code are in place. Callers should wait for
 * onReady before calling getFixedView to render the card into a bitmap.
 */
package com.jalnelix.android.wdb.webview.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.controller.ControllerListener;
import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.android.wdb.webview.R;
import com.jalnelix.android.wdb.webview.bean.ShopActivityBean;
import com.qualator.wdimage.imagelib.WdImage;
import com.qualator.wdimage.imagelib.view.WdImageView;

public class ShopActivityShareView extends AbsShareView
{

    private WdImageView bgImgView;
    private WdImageView shopLogoView;
    private TextView shopNameView;
    protected ImageView qrCodeView;

    /**
     * Set from the image-load callbacks and read in notifyIfReady; volatile so a write is seen by
     * whichever thread reads the flags next.
     */
    private volatile boolean isBgImgOk;
    private volatile boolean isShopLogoOk;
    /**
     * Stops onReady from being reported twice, but it is set only when the delayed ready runnable
     * actually runs.
     */
    private boolean isReadyNotified;

    private ShareReadyListener readyListener;

    public ShopActivityShareView(Context context)
    {
        super(context);
    }

    public ShopActivityShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    @Override
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.wdb_webview_shop_activity_share_qr,this);
        bgImgView = (WdImageView) findViewById(R.id.bg_img);
        shopLogoView = (WdImageView) findViewById(R.id.shop_logo);
        shopNameView = (TextView)findViewById(R.id.shop_name);
        qrCodeView = (ImageView) findViewById(R.id.wdb_img_qrcode);

        // Sizes the background to the full screen width and to the screen height less 12 dp
        // converted to pixels.
        ViewGroup.LayoutParams layoutParams = bgImgView.getLayoutParams();
        layoutParams.width = AppUtil.getScreenWidth(getContext());
        layoutParams.height = AppUtil.getScreenHeight(getContext()) - AppUtil.DensityUtil.dip2px(getContext(),12.0F);
        bgImgView.setLayoutParams(layoutParams);
    }



    /**
     * A null data returns before the listener is stored, so nothing reports ready for that call.
     * The loads are asynchronous, and the listener fires later from notifyIfReady.
     */
    public void bindData(ShopActivityBean data, final ShareReadyListener listener){
        if(data == null){
            return;
        }
        readyListener = listener;

        shopNameView.setText(data.shopName);

        int width = AppUtil.getScreenWidth(getContext());
        int height = AppUtil.getScreenHeight(getContext());

        // The background is requested at screen size. Only a final image sets the flag, so a
        // failed load leaves isBgImgOk false and onReady never fires.
        bgImgView.showImgWithUri(data.bgImgUrl, WdImage.getInstance().getImgFormat(), width, height, false, null, new ControllerListener() {
            @Override
            public void onSubmit(String id, Object callerContext) {}

            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                isBgImgOk = true;
                notifyIfReady();
            }

            @Override
            public void onIntermediateImageSet(String id, Object imageInfo) {}

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {}

            @Override
            public void onFailure(String id, Throwable throwable) {}

            @Override
            public void onRelease(String id) {}
        },null,null);

        // The QR image is built from the shop URL right away, yet notifyIfReady still checks
        // isQRCodeOK before it reports.
        qrCodeView.setImageBitmap(buildQRCode(data.shopUrl,true));

        // Apart from onFinalImageSet, these callbacks only log. As with the background, a failed
        // logo load keeps the card from ever becoming ready.
        shopLogoView.showImgWithUri(data.shopLogo, new ControllerListener() {
            @Override
            public void onSubmit(String id, Object callerContext) {
                Log.i("showImg","onSubmit");
            }

            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                Log.i("showImg","onFinalImageSet");
                isShopLogoOk = true;
                notifyIfReady();
            }

            @Override
            public void onIntermediateImageSet(String id, Object imageInfo) {
                Log.i("showImg","onIntermediateImageSet");
            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {
                Log.i("showImg","onIntermediateImageFailed"+throwable.getMessage());
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                Log.i("showImg","onFailure"+throwable.getMessage());
            }

            @Override
            public void onRelease(String id) {
                Log.i("showImg","onRelease"+id);
            }
        });

    }

    private void notifyIfReady(){
        // Runs after each picture finishes, and only the call after the second one passes this
        // test. For example, if the logo arrives first it only logs, and the later background
        // callback goes on.
        if(isBgImgOk && isShopLogoOk){
            // While the QR code is not ready, this rechecks every 200 ms until it is.
            if(!isQRCodeOK()){
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyIfReady();
                    }
                },200);
                return;
            }
            if(readyListener !=null && !isReadyNotified){
                Log.i("showImg","showImg");
                // onReady is posted 500 ms later on the view's message queue, and isReadyNotified
                // turns true only inside that runnable.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isReadyNotified = true;
                        readyListener.onReady();
                    }
                },500);
            }
        }else{
            Log.i("showImg","isBgImgOk:"+isBgImgOk+"__isShopLogoOk"+isShopLogoOk);
        }
    }

    @Override
    public Bitmap getFixedView() {
        // No bitmap is made until the QR code is ready; callers get null instead.
        if (!isQRCodeOK()){
            return null;
        }
        Bitmap b = null;
        try
        {

            // Uses the measured size, so the view must already have been measured. A zero width or
            // height makes createBitmap throw, and the catch returns null. RGB_565 keeps no alpha
            // and uses 2 bytes per pixel.
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            b = Bitmap.createBitmap(width,height, Bitmap.Config.RGB_565);
            Canvas c = new Canvas(b);

            // Re-applies the current bounds before drawing the view tree into the canvas.
            layout(getLeft(), getTop(), getRight(), getBottom());
            draw(c);
        }
        catch (Exception e)
        {
            return null;
        }
        return b;
    }

    public interface ShareReadyListener{
        void onReady();
    }
}
