/*
 * Runs the container once as a command-line tool inside a Robolectric test, driven by system
 * properties instead of assertions. It optionally feeds a settings file to Host.config, starts
 * WebViewActivity on -Durl, and then prints what the PostingWebView shadow saw: the load, any
 * dialog still showing, one reply per bridge message and the final title bar text. Every output
 * line has a fixed prefix so the lines can be told apart.
 */
package com.jalnelix.android.wdb.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the container in its host (README, "Start"): WebViewActivity for -Durl after the
 * manifest's Application; prints the URL the web view was given, loaded or posted (null when
 * refused), a security warning shown, the title and the reply to each bridge message of -Dbridge (space-separated
 * kdbridge:// URLs, sent as the page's prompt()). -Dtitle is the
 * screen's title extra; -Dconfig names a settings file (app_config.json, e.g. a trust list).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewScreenTest.PostingWebView.class)
public class StartContainer {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The configuration is applied before the activity is built, so the first load already
        // sees it.
        if (System.getProperty("config") != null) {
            Host.config(app, new String(Files.readAllBytes(Paths.get(System.getProperty("config"))),
                    StandardCharsets.UTF_8));
        }
        // A missing -Dtitle puts a null title extra on the intent.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).setData(Uri.parse(System.getProperty("url")))
                        .putExtra("title", System.getProperty("title"))).setup().get();
        WebView page = (WebView) activity.getCreateHelper().getWDWeb().getWebView().getView();
        WebViewScreenTest.PostingWebView shadow = (WebViewScreenTest.PostingWebView) shadowOf(page);
        // A POST is recorded only in postedUrl, so it takes precedence over the last GET load;
        // when both are null the line reads "loaded: null", which is how a refused URL shows.
        System.out.println("loaded: " + (shadow.postedUrl != null ? shadow.postedUrl : shadow.getLastLoadedUrl()));
        // Only the most recent dialog is checked, and only while it is showing, so a dismissed one
        // prints nothing.
        Dialog warning = ShadowDialog.getLatestDialog();
        if (warning != null && warning.isShowing()) {
            System.out.println("warning: " + ((TextView) warning.findViewById(android.R.id.message)).getText());
        }
        // A blank or missing -Dbridge splits into one empty string, which the isEmpty check skips;
        // runs of spaces count as one separator.
        for (String message : System.getProperty("bridge", "").trim().split("\\s+")) {
            if (!message.isEmpty()) {
                // Each message goes in as the page's prompt(); the JsPromptResult ignores any
                // answer, because the bridge replies with a later javascript: load.
                shadowOf(page).getWebChromeClient().onJsPrompt(page, page.getUrl(), message, "",
                        new JsPromptResult(r -> { }));
                // Idling the main looper lets posted bridge work run before the reply is read; if
                // nothing answered, the printed reply is just the previous load again.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("reply: " + shadowOf(page).getLastLoadedUrl());
            }
        }
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.webview_titlebar_title_txt)).getText());
    }
}
