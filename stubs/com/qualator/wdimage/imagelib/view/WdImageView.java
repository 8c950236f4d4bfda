// Stand-in for the maker's image library (wdimage): an ImageView that loads a URI (http(s) over
// okhttp, else through the ContentResolver: file, content, android.resource) on a worker thread
// and reports to a Fresco ControllerListener on the main thread.
package com.qualator.wdimage.imagelib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.controller.ControllerListener;
import com.qualator.wdimage.imagelib.WdImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WdImageView extends ImageView {

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final ExecutorService LOADER = Executors.newCachedThreadPool();

    public WdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showImgWithUri(String uri, ControllerListener listener) {
        showImgWithUri(uri, WdImage.getInstance().getImgFormat(), 0, 0, false, null, listener, null, null);
    }

    /**
     * Decodes into the given format at full size (the view scales it); the size, flag and
     * options are not used here.
     */
    @SuppressWarnings("unchecked")
    public void showImgWithUri(final String uri, final Bitmap.Config format, int width, int height, boolean flag,
                               Object option1, final ControllerListener listener, Object option2, Object option3) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (listener != null) {
            listener.onSubmit(uri, null);
        }
        LOADER.execute(() -> {
            Bitmap bitmap = null;
            Throwable error = null;
            try (InputStream in = open(uri)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = format;
                bitmap = BitmapFactory.decodeStream(in, null, options);
                if (bitmap == null) {
                    error = new IOException("not an image: " + uri);
                }
            } catch (Exception e) {
                error = e;
            }
            final Bitmap image = bitmap;
            final Throwable failure = error;
            main.post(() -> {
                if (image != null) {
                    setImageBitmap(image);
                }
                if (listener == null) {
                    return;
                }
                if (image != null) {
                    listener.onFinalImageSet(uri, image, null);
                } else {
                    listener.onFailure(uri, failure);
                }
            });
        });
    }

    private InputStream open(String uri) throws IOException {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            Response response = CLIENT.newCall(new Request.Builder().url(uri).build()).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP " + response.code() + ": " + uri);
            }
            return response.body().byteStream();
        }
        return getContext().getContentResolver().openInputStream(Uri.parse(uri));
    }
}
