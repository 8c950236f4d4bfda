/*
 * Shows one poster picture at full screen size and turns the view into a bitmap for sharing.
 * loadPoster fetches the picture and tells the caller once it is shown. getFixedView then draws
 * the whole view into a screen-sized bitmap, so it belongs after onLoaded.
 */
package com.jalnelix.android.wdb.webview.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.drawee.controller.BaseControllerListener;
import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.android.wdb.webview.R;
import com.qualator.wdimage.imagelib.view.WdImageView;

public class ShopPosterView extends FrameLayout
{
    private WdImageView mainPicView;
    public ShopPosterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public ShopPosterView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }


    private void initView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.wdb_webview_shop_poster_view, this);
        mainPicView = (WdImageView) findViewById(R.id.main_pic);

        // The picture is sized to exactly the screen width and height, the same size getFixedView
        // uses for its bitmap.
        ViewGroup.LayoutParams layoutParams = mainPicView.getLayoutParams();
        layoutParams.width = AppUtil.getScreenWidth(getContext());
        layoutParams.height = AppUtil.getScreenHeight(getContext());
        mainPicView.setLayoutParams(layoutParams);

    }

    /**
     * Loads the poster picture; the listener hears only of a loaded picture, so after a failure
     * it is never called.
     */
    public void loadPoster(String url, final OnLoadListener listener)
    {
        mainPicView.showImgWithUri(url, new BaseControllerListener<Object>() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                // listener is used without a null check, so callers must pass one.
                listener.onLoaded();
            }
        });
    }

    public Bitmap getFixedView()
    {
        Bitmap b = null;
        try
        {
            int width = AppUtil.getScreenWidth(getContext());
            int height = AppUtil.getScreenHeight(getContext());

            // The size comes from the screen, not from the view's measured size. At 1080 by 1920
            // pixels, ARGB_8888 needs 4 bytes each, about 8.3 MB.
            b = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);

            layout(getLeft(), getTop(), getRight(), getBottom());
            draw(c);
        }
        catch (Exception e)
        {
            // Any exception while creating or drawing the bitmap yields null.
            return null;
        }
        return b;
    }

    public interface OnLoadListener
    {
        void onLoaded();
    }
}
