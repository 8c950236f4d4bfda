/*
 * Shows HTML5 video full screen for a system-core web view. It moves the view the engine passes to
 * onShowCustomView into a container supplied by the activity, hides the rest of the page, and
 * switches the window to full screen with the screen kept on. onHideCustomView reverses these
 * steps; it is reached from onBackPressed, from MediaPlayer completion on a VideoView, or from the
 * engine. With a non-system core, both show and hide go to the parent client. mIsVideoFullscreen,
 * mVideoViewContainer and mVideoViewCallback carry the state from show to hide.
 */
package com.qualator.lib.webview.internal;

import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.qualator.lib.webview.R;
import com.qualator.lib.webview.WDWebCreator;
import com.qualator.lib.webview.WDWebView;
import com.qualator.lib.webview.external.IToggledFullscreenCallback;

/**
 * 视频全屏兼容方案
 * 【好处就是可以兼容video标签】
 * 支持全屏播放 支持页面内播放
 * <p>
 * 非系统内核时交由默认处理
 */
public class WDWebChromeClientVideoCompat extends WDWebChromeClient implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {
    /**
     * Receives the engine's video view while in full screen; it is made visible on show and
     * invisible on hide.
     */
    private ViewGroup mActivityVideoView;

    /**
     * The rest of the page, set invisible while video is full screen and visible again on hide.
     */
    private View mActivityNonVideoView;

    /**
     * Made visible by getVideoLoadingProgressView and set to GONE in onPrepared once a VideoView
     * is ready.
     */
    private View mLoadingView;

    /**
     * Always a FullscreenToggler after construction, wrapping the window that the compat object
     * supplies.
     */
    private IToggledFullscreenCallback mToggledFullscreenCallback;
    /**
     * Saved on show so that hide can notify the engine; set back to null on hide.
     */
    private IX5WebChromeClient.CustomViewCallback mVideoViewCallback;
    /**
     * The exact container added on show, kept so that hide removes the same view.
     */
    private FrameLayout mVideoViewContainer;

    /**
     * True only between a handled show and the matching hide; it keeps hide from acting without a
     * prior show.
     */
    private boolean mIsVideoFullscreen;

    public WDWebChromeClientVideoCompat(WDWebCreator webCreator, WDWebCreator.VideoFullscreenCompat compat) {
        super(webCreator);
        initVideoCompat(compat);
    }

    private void initVideoCompat(WDWebCreator.VideoFullscreenCompat videoFullscreenCompat) {
        mIsVideoFullscreen = false;
        mActivityNonVideoView = videoFullscreenCompat.getActivityNonVideoView();
        mActivityVideoView = videoFullscreenCompat.getActivityVideoView();
        // When no loading view is supplied, the fallback inflates one with the non-video view's
        // context, so mActivityNonVideoView must be non-null in that case.
        mLoadingView = videoFullscreenCompat.getLoadingView() != null ? videoFullscreenCompat.getLoadingView() :
                LayoutInflater.from(mActivityNonVideoView.getContext()).inflate(R.layout.view_loading_video, null);
        mToggledFullscreenCallback = new FullscreenToggler(videoFullscreenCompat.getActivityWindow());
    }

    public boolean isVideoFullscreen() {
        return mIsVideoFullscreen;
    }

    @Override
    public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
        // 非系统内核或缺少承载视图时，使用默认处理方式
        if ((mWebCreator.getWebView() != null && !mWebCreator.getWebView().isSystemCore())
                || mActivityNonVideoView == null
                || mActivityVideoView == null) {
            super.onShowCustomView(view, callback);
            return;
        }
        // Only FrameLayout views are taken over. Any other view is ignored: state stays unchanged
        // and the parent client is not called.
        if (view instanceof FrameLayout) {
            // A video wants to be shown
            FrameLayout frameLayout = (FrameLayout) view;
            // The focused child is read before the container is re-parented; its type decides
            // below how the end of the video is detected.
            View focusedChild = frameLayout.getFocusedChild();

            // Save video related variables
            mIsVideoFullscreen = true;
            mVideoViewContainer = frameLayout;
            mVideoViewCallback = callback;

            // Hide the non-video view, add the video view, and show it
            mActivityNonVideoView.setVisibility(View.INVISIBLE);
            mActivityVideoView.addView(mVideoViewContainer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mActivityVideoView.setVisibility(View.VISIBLE);

            // A VideoView reports preparation, completion and errors through MediaPlayer
            // listeners, so the end of playback reaches onCompletion.
            if (focusedChild instanceof VideoView) {
                VideoView videoView = (VideoView) focusedChild;

                // Handle all the required events
                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
            } else {
                // Other view classes: inject JavaScript to get notified when the video has ended
                if (mWebCreator.getWebView() != null) {
                    handleWDWebView(focusedChild);
                }

                if (mWebCreator.getSystemWebView() != null) {
                    handleSystemWebView(focusedChild);
                }
            }

            if (mToggledFullscreenCallback != null) {
                mToggledFullscreenCallback.toggledFullscreen(true);
            }
        }
    }

    private void handleWDWebView(View focusedChild) {
        WDWebView webView = mWebCreator.getWebView();
        // The script is injected only when JavaScript is enabled and the focused child is a
        // SurfaceView. Otherwise no end-of-video hook is installed, and full screen ends only
        // through back or the engine.
        if (webView != null && webView.getSettings().getJavaScriptEnabled()) {
            // Run javascript code in the webview to react to the video completion
                if (focusedChild instanceof SurfaceView) {
                    // Builds a javascript: URL that attaches an 'ended' listener to the page's
                    // first video element, which calls _VideoEnabledWebView.notifyVideoEnd().
                    // Re-declaring _ytrp_html5_video_last with var keeps its earlier value, so the
                    // same element does not get a second listener.
                    String code = "javascript:";
                    code += "var _ytrp_html5_video_last;";
                    code += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                    code += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                    {
                        code += "_ytrp_html5_video_last = _ytrp_html5_video;";
                        code += "function _ytrp_html5_video_ended() {";
                        {
                            code += "_VideoEnabledWebView.notifyVideoEnd();";
                        }
                        code += "}";
                        code += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                    }
                    code += "}";

                    webView.loadUrl(code);
            }
        }
    }

    private void handleSystemWebView(View focusedChild) {
        // Injects the same script as handleWDWebView, here into the platform WebView.
        android.webkit.WebView webView = mWebCreator.getSystemWebView();
        if (webView != null && webView.getSettings().getJavaScriptEnabled()) {
            // Run javascript code in the webview to react to the video completion
                if (focusedChild instanceof SurfaceView) {

                    String code = "javascript:";
                    code += "var _ytrp_html5_video_last;";
                    code += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                    code += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                    {
                        code += "_ytrp_html5_video_last = _ytrp_html5_video;";
                        code += "function _ytrp_html5_video_ended() {";
                        {
                            code += "_VideoEnabledWebView.notifyVideoEnd();";
                        }
                        code += "}";
                        code += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                    }
                    code += "}";

                    webView.loadUrl(code);
            }
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, IX5WebChromeClient.CustomViewCallback callback) {
        // The requested orientation is ignored, and handling is the same as the two-argument form.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        // Also called on video end and from onBackPressed().
        if (mWebCreator.getWebView() != null && !mWebCreator.getWebView().isSystemCore()) {
            super.onHideCustomView();
            return;
        }
        // Without a prior handled show this does nothing, so repeated calls have no effect.
        if (mIsVideoFullscreen) {
            // Hide the video view, remove it, and show the non-video view
            mActivityVideoView.setVisibility(View.INVISIBLE);
            mActivityVideoView.removeView(mVideoViewContainer);
            mActivityNonVideoView.setVisibility(View.VISIBLE);

            // Call back, except for chromium implementations of the callback
            if (mVideoViewCallback != null && !mVideoViewCallback.getClass().getName().contains(".chromium.")) {
                mVideoViewCallback.onCustomViewHidden();
            }
            // Reset video related variables
            mIsVideoFullscreen = false;
            mVideoViewContainer = null;
            mVideoViewCallback = null;
            if (mToggledFullscreenCallback != null) {
                mToggledFullscreenCallback.toggledFullscreen(false);
            }
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Made visible on every request, because onPrepared sets it to GONE.
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
            return mLoadingView;
        } else {
            return super.getVideoLoadingProgressView();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The end of playback on a VideoView leaves full screen by the same path as the back key.
        onHideCustomView();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false marks the error as unhandled, so MediaPlayer goes on to call
        // onCompletion, which leaves full screen.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * @return {@code true} - 如果fullscreen模式已被关闭,
     * {@code false} 其他情况
     */
    public boolean onBackPressed() {
        // Callers should consume the back press only when this returns true.
        if (mIsVideoFullscreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }

    /**
     * Sets or clears FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON together on the window given at
     * construction, which must be non-null when toggled.
     */
    public class FullscreenToggler implements IToggledFullscreenCallback {
        private Window window;

        public FullscreenToggler(Window window) {
            this.window = window;
        }

        @Override
        public void toggledFullscreen(boolean fullscreen) {
            if (fullscreen) {
                // The attributes are read, changed and written back, because a flag change takes
                // effect only through setAttributes.
                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                window.setAttributes(attrs);
            } else {
                WindowManager.LayoutParams attrs = window.getAttributes();
                // Clearing with &~ removes only these two flags and leaves all other window flags
                // unchanged.
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                window.setAttributes(attrs);
            }

        }
    }
}
