/*
 * Tests the shop-activity card and the poster share screens the way the share plugins open them:
 * data goes in through static setters on the wrap activities, the activity is built, and its
 * dialog fragment is found by tag. Both screens render on background work and on the main looper
 * clock, so until() alternates looper idling with real sleeps while the tests poll the dialog's
 * source bitmap. Share outcomes arrive as WDMessager routes, which this class subscribes to once
 * registered, or through the poster screen's ICallback. Saved files land in the public Pictures
 * directory, and QR codes decoded from the bitmaps are compared with the shop URL.
 */
package com.jalnelix.android.wdb.webview.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalnelix.android.messager.WDMessager;
import com.jalnelix.android.messager_annotation.WDSubscribe;
import com.jalnelix.android.wdb.webview.R;
import com.jalnelix.android.wdb.webview.bean.ShopActivityBean;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The two share screens, started the way the share plugins start them. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the two subscribers in the order the routes are posted; it only collects after
     * register(this).
     */
    private final List<String> shareEvents = new ArrayList<>();

    @WDSubscribe(route = "platform_share_fail")
    public void onShareFail() {
        shareEvents.add("fail");
    }

    @WDSubscribe(route = "platform_share_success")
    public void onShareSuccess() {
        shareEvents.add("success");
    }

    @Test
    public void shopActivityCardSharesToEachChannelOrCancels() throws Exception {
        WDMessager.getInstance().register(this);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // One pass per button: two share channels, save and cancel, each on a fresh screen with a
        // URL ending in its index, so the saved file's QR code shows which pass wrote it.
        int[] channels = {R.id.wdb_img_wx_friend, R.id.wdb_img_wx_groups, R.id.wdb_img_save_file, R.id.cancel};
        for (int i = 0; i < channels.length; i++) {
            ShopActivityBean bean = new ShopActivityBean();
            bean.shopName = "Corner";
            bean.shopUrl = "https://shop.example/s/42?ch=" + i;
            // Both images are local file URIs, so the card needs no network.
            bean.bgImgUrl = imageFile("bg", Color.rgb(250, 240, 200));
            bean.shopLogo = imageFile("logo", Color.BLUE);
            ShopActivityShareDialog dialog = openCard(bean);
            FragmentActivity activity = dialog.requireActivity();
            // The dialog's source is the finished card, and its QR code must decode back to
            // shopUrl.
            until(() -> dialog.source != null);
            assertEquals(bean.shopUrl, decodeQr(dialog.source));

            // Every button, cancel included, finishes the hosting activity; cancel posts no route,
            // which is why only three events are expected.
            dialog.getView().findViewById(channels[i]).performClick();
            until(activity::isFinishing);
            assertTrue(activity.isFinishing());
        }
        // friend and moments: no WeChat here, so the share stand-in reports failure; save writes the card
        assertEquals(List.of("fail", "fail", "success"), shareEvents);
        // Only the save pass writes a file, named from shopName, and its QR code carries the ch=2
        // URL.
        File[] saved = pictures.listFiles((dir, name) -> name.startsWith("item_Corner_"));
        assertEquals(1, saved.length);
        assertEquals("https://shop.example/s/42?ch=2", decodeQr(BitmapFactory.decodeStream(new FileInputStream(saved[0]))));
    }

    @Test
    public void cardWithoutQrCodeNeverReports() throws Exception {
        ShopActivityBean bean = new ShopActivityBean();
        bean.bgImgUrl = imageFile("bg", Color.WHITE);
        bean.shopLogo = imageFile("logo", Color.BLUE);
        ShopActivityShareDialog dialog = openCard(bean);
        FragmentActivity activity = dialog.requireActivity();
        // no shop URL, no QR code: the card keeps waiting for it instead of reporting a blank card
        for (int i = 0; i < 20; i++) {
            // Twenty rounds of 100 ms of looper time (2 s, well past the card's 500 ms wait) with
            // real sleeps for background work; source stays null and the screen stays open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertNull(dialog.source);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void posterLoadsFromServerAndIsSaved() throws Exception {
        Buffer png = new Buffer();
        // A red 64×64 PNG that the mock server serves as the poster.
        solid(Color.RED).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        List<JSONObject> results = new ArrayList<>();
        try (MockWebServer server = new MockWebServer()) {
            // The static setters have to be set before the screen is built; the URL points at the
            // mock server.
            ShopPosterShareWrapActivity.setImageUrl(server.url("/poster.png").toString());
            ShopPosterShareWrapActivity.setShareCallback(new ICallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    results.add(result);
                }

                @Override
                public void onFail(String errMsg) {
                }

                @Override
                public void onCancel() {
                }
            });
            ActivityController<ShopPosterShareWrapActivity> screen = Robolectric.buildActivity(
                    ShopPosterShareWrapActivity.class, new Intent(app, ShopPosterShareWrapActivity.class)).setup();
            ShopPosterShareWrapActivity activity = screen.get();
            ShopPosterShareDialog dialog = (ShopPosterShareDialog) activity.getSupportFragmentManager()
                    .findFragmentByTag("PosterShareDialog");
            // the poster is drawn as laid out: the server answers once the dialog is on screen
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            server.enqueue(new MockResponse().setBody(png));
            until(() -> dialog.source != null);
            // takeRequest confirms that the dialog fetched exactly this path.
            assertEquals("/poster.png", server.takeRequest().getPath());

            // Saving reports once through the callback, with result "0" and type 8, and writes one
            // file into a Pictures subfolder named by the app name string.
            dialog.getView().findViewById(R.id.wdb_img_save_file).performClick();
            screen.destroy();
        }
        assertEquals(1, results.size());
        assertEquals("0", results.get(0).getString("result"));
        assertEquals(8, results.get(0).getInt("type"));
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app.getString(R.string.wdb_webview_app_name)).listFiles();
        assertEquals(1, saved.length);
    }

    @Test
    public void posterScreenKeepsCallbackOverRotationAndLeavesEventsWhenClosed() throws Exception {
        List<String> results = new ArrayList<>();
        ShopPosterShareWrapActivity.setImageUrl(imageFile("poster", Color.RED));
        ICallback callback = new ICallback() {
            @Override
            public void onSuccess(JSONObject result) {
                results.add(result.optString("result"));
            }

            @Override
            public void onFail(String errMsg) {
            }

            @Override
            public void onCancel() {
            }
        };
        ShopPosterShareWrapActivity.setShareCallback(callback);
        ActivityController<ShopPosterShareWrapActivity> screen = Robolectric.buildActivity(
                ShopPosterShareWrapActivity.class, new Intent(app, ShopPosterShareWrapActivity.class)).setup();
        // recreate rebuilds the activity as a rotation would; cancel on the rebuilt dialog must
        // still reach the callback with "-1".
        screen.recreate();
        assertFalse(screen.get().isFinishing());
        List<Fragment> shown = screen.get().getSupportFragmentManager().getFragments();
        shown.get(shown.size() - 1).getView().findViewById(R.id.cancel).performClick();
        screen.destroy();
        // the next share's callback: the closed screen no longer answers its events
        ShopPosterShareWrapActivity.setShareCallback(callback);
        // Posted after the screen is destroyed, this success must not reach the callback, so
        // results stays ["-1"].
        WDMessager.getInstance().post("platform_share_success");

        assertEquals(List.of("-1"), results);
    }

    /** Opens the shop-activity share screen for the bean; its card dialog. */
    private ShopActivityShareDialog openCard(ShopActivityBean bean) {
        // The bean is handed over through a static setter, so each openCard replaces the previous
        // one.
        ShopActivityShareWrapActivity.setShopActivityBean(bean);
        ShopActivityShareWrapActivity activity = Robolectric.buildActivity(ShopActivityShareWrapActivity.class,
                new Intent(app, ShopActivityShareWrapActivity.class)).setup().get();
        return (ShopActivityShareDialog) activity.getSupportFragmentManager().findFragmentByTag("QRShareDialog");
    }

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private String imageFile(String name, int color) throws Exception {
        File file = new File(app.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            solid(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file URI string, the form that the bean's image fields and the poster URL are given
        // in.
        return Uri.fromFile(file).toString();
    }

    private static String decodeQr(Bitmap bitmap) throws Exception {
        // The ARGB pixels go to ZXing, whose hybrid binarizer turns them into black and white for
        // the QR reader; decode throws if no code is found.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** Runs the main looper, its clock included (the card waits 500 ms before it is ready), up to 15 s. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 750 rounds: 75 s of looper time against about 15 s of real sleep; on timeout it
        // returns quietly, so callers assert afterwards.
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
