/*
 * Configures web views for this app on top of WDWebCreator. A fluent WDBWebBuilder collects
 * listeners and settings, and createWDWeb turns it into a WDBWebCreator. When the builder supplied
 * no file chooser or request interceptor, the creator fills in DefaultFileChooser and
 * FontRequestInterceptor, taking their Context from whichever web view exists. File-picker results
 * come back through onActivityResult. The static with methods are the entry points, each starting
 * a builder for an Activity, a Fragment or one of the two web view kinds.
 */
package com.jalnelix.android.wdb.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tencent.smtt.sdk.WebView;
import com.jalnelix.android.wdb.webview.impl.DefaultFileChooser;
import com.jalnelix.android.wdb.webview.impl.FontRequestInterceptor;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.wdjsbridge.core.JSBridge;
import com.qualator.lib.webview.WDWebCreator;
import com.qualator.lib.webview.WDWebView;
import com.qualator.lib.webview.external.IProtocolInterceptor;
import com.qualator.lib.webview.external.IRequestInterceptor;
import com.qualator.lib.webview.external.IUTInterceptor;
import com.qualator.lib.webview.external.IWebSettingsCallback;
import com.qualator.lib.webview.external.listener.IDownloadListener;
import com.qualator.lib.webview.external.listener.IErrorListener;
import com.qualator.lib.webview.external.listener.IFileChooser;
import com.qualator.lib.webview.external.listener.ILoadListener;
import com.qualator.lib.webview.external.listener.ILongClickListener;
import com.qualator.lib.webview.system.SystemWebView;

@Export
public class WDBWebCreator extends WDWebCreator {

    public WDBWebCreator(WDBWebBuilder builder) {
        super(builder);
    }

    public WDBWebCreator(WDBWebBuilder builder, boolean createWv) {
        super(builder, createWv);
    }

    /**
     * Creates the default chooser on the first call only when none is set; a chooser supplied by
     * the builder is returned through super. getContext returns null before either web view
     * exists, so calling this that early hands the chooser a null Context.
     */
    @Override
    public IFileChooser getFileChooser() {
        if (mFileChooser == null) {
            mFileChooser = new DefaultFileChooser(getContext());
            return mFileChooser;
        } else {
            return super.getFileChooser();
        }
    }

    /**
     * Same lazy pattern as getFileChooser, with FontRequestInterceptor as the fallback and the
     * same dependence on getContext.
     */
    @Override
    public IRequestInterceptor getRequestInterceptor() {
        if (mRequestInterceptor == null) {
            mRequestInterceptor = new FontRequestInterceptor(getContext());
            return mRequestInterceptor;
        } else {
            return super.getRequestInterceptor();
        }
    }

    /**
     * Prefers the WDWebView's context, falls back to the SystemWebView's, and returns null when
     * neither view has been created.
     */
    public Context getContext() {
        if (getWebView() != null) {
            return getWebView().getContext();
        } else if (getSystemWebView() != null) {
            return getSystemWebView().getContext();
        } else {
            return null;
        }
    }

    /**
     * The host must call this from its own onActivityResult for file picks to complete. Results
     * are forwarded only when the chooser is a DefaultFileChooser, so a custom chooser set through
     * the builder has to receive them another way.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mFileChooser instanceof DefaultFileChooser) {
            ((DefaultFileChooser) mFileChooser).onActivityResult(requestCode, resultCode, data);
        }
    }


    @Export
    public static class WDBWebBuilder extends WebBuilder {
        private com.jalnelix.android.wdb.webview.WDBJSBridge mJSBridge;

        public WDBWebBuilder(Activity activity) {
            super(activity);
        }

        public WDBWebBuilder(WDWebView webView) {
            super(webView);
        }

        public WDBWebBuilder(SystemWebView systemWebView) {
            super(systemWebView);
        }


        /**
         * Installs a protocol interceptor that reads mJSBridge at call time. With a bridge, it
         * forwards the URL and request data and returns true to mark the request handled. With
         * null, it returns false and leaves the request to other handling. extensionConfig adds
         * the bridge's user-agent field to the created web view, whether or not a bridge is set.
         */
        public WDBWebBuilder setJSBridge(com.jalnelix.android.wdb.webview.WDBJSBridge jsBridge) {
            mJSBridge = jsBridge;
            WDBWebBuilder.super.setProtocolInterceptor(new IProtocolInterceptor() {
                @Override
                public boolean handle(WebView webView, String url, String requestData) {
                    if (mJSBridge != null) {
                        mJSBridge.handle(url, requestData);
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public void extensionConfig(WDWebCreator wdWebCreator) {
                    wdWebCreator.addUserAgent(JSBridge.userAgentField());
                }
            });
            return this;
        }


        public WDBWebBuilder setLayoutParent(ViewGroup layoutParent, ViewGroup.LayoutParams layoutParams) {
            super.setLayoutParent(layoutParent, layoutParams);
            return this;
        }

        public WDBWebBuilder setWebSettings(IWebSettingsCallback webSettingsCallback) {
            super.setWebSettings(webSettingsCallback);
            return this;
        }

        public WDBWebBuilder setLoadListener(ILoadListener loadListener) {
            super.setLoadListener(loadListener);
            return this;
        }

        public WDBWebBuilder setErrorListener(IErrorListener mErrorListener) {
            super.setErrorListener(mErrorListener);
            return this;
        }

        public WDBWebBuilder setFileChooser(IFileChooser mFileChooser) {
            super.setFileChooser(mFileChooser);
            return this;
        }

        public WDBWebBuilder setLongClickCallback(ILongClickListener longClickCallback) {
            super.setLongClickCallback(longClickCallback);
            return this;
        }

        public WDBWebBuilder setDownloadListener(IDownloadListener downloadListener) {
            super.setDownloadListener(downloadListener);
            return this;
        }

        public WDBWebBuilder setRequestInterceptor(IRequestInterceptor requestInterceptor) {
            super.setRequestInterceptor(requestInterceptor);
            return this;
        }

        public WDBWebBuilder setUTInterceptor(IUTInterceptor UTInterceptor) {
            super.setUTInterceptor(UTInterceptor);
            return this;
        }

        public WDBWebBuilder setVideoFullscreenCompat(VideoFullscreenCompat videoFullscreenCompat) {
            super.setVideoFullscreenCompat(videoFullscreenCompat);
            return this;
        }

        /**
         * Returns a WDBWebCreator, so the fallback chooser, the font request interceptor and
         * activity-result forwarding all apply.
         */
        @Override
        public WDBWebCreator createWDWeb() {
            return new WDBWebCreator(this);
        }
    }

    // for activity

    public static WDBWebBuilder with(Activity activity) {
        return new WDBWebBuilder(activity);
    }


    // for webView

    public static WDBWebBuilder with(WDWebView webView) {
        return new WDBWebBuilder(webView);
    }

    /**
     * Fragment.getActivity returns null for a detached fragment, so this should only be called
     * after the fragment is attached.
     */
    public static WDBWebBuilder with(Fragment fragment) {
        Activity activity = fragment.getActivity();
        return new WDBWebBuilder(activity);
    }

    public static WDBWebBuilder with(SystemWebView systemWebView) {
        return new WDBWebBuilder(systemWebView);
    }
}
