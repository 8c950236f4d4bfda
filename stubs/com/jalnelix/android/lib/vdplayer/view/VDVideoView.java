// Stand-in for the maker's video player library: Android's VideoView playing a URI, its play
// states and errors reported to the listeners.
package com.jalnelix.android.lib.vdplayer.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VDVideoView extends FrameLayout {

    public enum PlayStateParams {
        IDLE, PREPARING, PLAYING, PAUSED, COMPLETED, ERROR
    }

    public interface OnStateListener {
        void beforeStateChange(PlayStateParams prevState, PlayStateParams newState);

        void onStateChange(PlayStateParams prevState, PlayStateParams newState);

        void onError(int frameworkError, int impError);

        void onBufferingStart();

        void onBufferingEnd();
    }

    private final VideoView videoView;
    private final List<OnStateListener> listeners = new ArrayList<>();
    private PlayStateParams state = PlayStateParams.IDLE;
    private boolean prepared;

    public VDVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (state == PlayStateParams.PREPARING) {
                    setState(PlayStateParams.PLAYING);
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(PlayStateParams.COMPLETED);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setState(PlayStateParams.ERROR);
                for (OnStateListener listener : new ArrayList<>(listeners)) {
                    listener.onError(what, extra);
                }
                return true;
            }
        });
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                for (OnStateListener listener : new ArrayList<>(listeners)) {
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        listener.onBufferingStart();
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        listener.onBufferingEnd();
                    }
                }
                return false;
            }
        });
    }

    public void addStateListener(OnStateListener listener) {
        listeners.add(listener);
    }

    /** headers: extra HTTP headers, or null. */
    public void setDataSource(Uri uri, Map<String, String> headers) {
        if (headers == null) {
            videoView.setVideoURI(uri);
        } else {
            videoView.setVideoURI(uri, headers);
        }
    }

    public void start() {
        videoView.start();
        setState(prepared ? PlayStateParams.PLAYING : PlayStateParams.PREPARING);
    }

    public void pause() {
        videoView.pause();
        setState(PlayStateParams.PAUSED);
    }

    public boolean isStarted() {
        return state != PlayStateParams.IDLE;
    }

    public boolean isPaused() {
        return state == PlayStateParams.PAUSED;
    }

    public void seekTo(long position) {
        videoView.seekTo((int) position);
    }

    /** Milliseconds. */
    public long getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    private void setState(PlayStateParams newState) {
        PlayStateParams prev = state;
        for (OnStateListener listener : new ArrayList<>(listeners)) {
            listener.beforeStateChange(prev, newState);
        }
        state = newState;
        for (OnStateListener listener : new ArrayList<>(listeners)) {
            listener.onStateChange(prev, newState);
        }
    }
}
