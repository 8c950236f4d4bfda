/*
 * Static helpers that set up what the container needs from its host under Robolectric. They write
 * the app_config.json settings file, register an activity for a URL scheme, build kdbridge call
 * URLs, pass a bridge call through a WebView's prompt handler, and poll the main looper until a
 * condition holds.
 */
package com.jalnelix.android.wdb.webview;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** What the host (Robolectric) provides around the container: settings, screens, waiting. */
public final class Host {

    private Host() {
    }

    /** Writes the local settings file that the config stand-ins read. */
    public static void config(Context context, String json) throws Exception {
        // Each call overwrites app_config.json in the files directory, so the last JSON written is
        // the one in effect.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "app_config.json"))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Declares a screen of this app that views URLs of the scheme. */
    public static void screenFor(Context context, String scheme) {
        // The activity class does not exist; the screen is known only to the shadow package
        // manager, for example "test.Screen_https".
        ComponentName screen = new ComponentName(context.getPackageName(), "test.Screen_" + scheme);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // The activity is added only if absent, but each call adds one more intent filter.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(screen);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(screen, filter);
    }

    public static String bridgeCall(String module, String identifier, String param) {
        // param is inserted raw, so it must already be valid JSON; the whole object is URI-encoded
        // into the data parameter, and callbackID is always "7".
        return "kdbridge://call?data=" + Uri.encode("{\"module\":\"" + module + "\",\"identifier\":\"" + identifier
                + "\",\"param\":" + param + ",\"bridgeParam\":{\"action\":\"call\",\"callbackID\":\"7\"}}");
    }

    /** Sends the request as the page's prompt() on a blank page, so that a reply is the last URL loaded. */
    public static void prompt(WebView page, String module, String identifier, String param) {
        // The page is blanked first, so any URL loaded after the prompt can only be the bridge's
        // reply.
        page.loadUrl("about:blank");
        // The prompt result's receiver does nothing, so the bridge can answer only by loading a
        // URL.
        shadowOf(page).getWebChromeClient().onJsPrompt(page, "https://h5.shop.example/p",
                bridgeCall(module, identifier, param), "", new JsPromptResult(r -> { }));
    }

    /** Runs the main looper until the condition holds (at most 15 s). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 1500 rounds of 10 ms, about 15 seconds. On timeout it returns without failing,
        // and the caller's later assertions report the problem.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
