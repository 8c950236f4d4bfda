/*
 * Wraps an H5Listener and buffers some page events that arrive while no listener is attached.
 * Close requests, titles, scroll positions and the share-info signal are stored in that state, and
 * setH5Listener replays them. Page start, progress and URL events are dropped in that state.
 * onStop detaches the listener and clears everything stored.
 */
package com.jalnelix.android.wdb.webview.impl;

import android.text.TextUtils;

import com.jalnelix.android.wdb.webview.interfaces.H5Listener;
import com.qualator.framework.annotation.Export;

@Export
public class H5ListenerSnapshot implements H5Listener {

    private H5Listener mH5Listener;
    private boolean close;
    private String title;

    /**
     * A value of -1 on either axis means no stored scroll, so a real scroll to -1 cannot be
     * buffered.
     */
    private int yPosition = -1;
    private int xPosition = -1;
    private boolean gotShareInfo;

    public void setH5Listener(H5Listener mH5Listener) {
        this.mH5Listener = mH5Listener;
        // Replay does not clear the stored values, so attaching another listener before onStop
        // replays them again.
        actionTempData(mH5Listener);
    }

    public void onStop() {
        mH5Listener = null;
        close = false;
        title = null;
        yPosition = -1;
        xPosition = -1;
        gotShareInfo = false;
    }

    private void actionTempData(H5Listener h5Listener) {
        if (h5Listener == null) {
            return;
        }
        // A pending close wins: the listener only gets onFinishRequest, and any stored title,
        // scroll or share signal is not replayed.
        if (close) {
            h5Listener.onFinishRequest();
            return;
        }

        if (!TextUtils.isEmpty(title)) {
            h5Listener.onModifyTitleReq(title);
        }
        if (yPosition != -1 && xPosition != -1) {
            h5Listener.scroll(xPosition, yPosition);
        }

        if (gotShareInfo) {
            h5Listener.shareInfoGotCallback();
        }
    }

    @Override
    public void onFinishRequest() {
        if (mH5Listener != null) {
            mH5Listener.onFinishRequest();
        } else {
            close = true;
        }
    }

    @Override
    public void onModifyTitleReq(String title) {
        // Blank-page titles are dropped both live and while buffering, so they never replace a
        // stored title.
        if ("about:blank".equals(title)) {
            return;
        }
        if (mH5Listener != null) {
            mH5Listener.onModifyTitleReq(title);
        } else {
            // Only the latest title is kept; titles "A" then "B" before attach replay just "B".
            this.title = title;
        }
    }

    @Override
    public void onPageStarted() {
        if (mH5Listener != null) {
            mH5Listener.onPageStarted();
        }
    }

    @Override
    public void onProgress(int progress) {
        if (mH5Listener != null) {
            mH5Listener.onProgress(progress);
        }
    }

    @Override
    public void scroll(int xPosition, int yPosition) {
        if (mH5Listener != null) {
            mH5Listener.scroll(xPosition, yPosition);
        } else {
            // Only the last position is kept and replayed.
            this.xPosition = xPosition;
            this.yPosition = yPosition;
        }
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        if (mH5Listener != null) {
            mH5Listener.postUrl(url, postData);
        }
    }

    @Override
    public void loadUrl(String url) {
        if (mH5Listener != null) {
            mH5Listener.loadUrl(url);
        }
    }

    @Override
    public void shareInfoGotCallback() {
        if (mH5Listener != null) {
            mH5Listener.shareInfoGotCallback();
        } else {
            gotShareInfo = true;
        }
    }

    @Override
    public void onLoadUrl(String url) {
        if (mH5Listener != null) {
            mH5Listener.onLoadUrl(url);
        }
    }
}
