/*
 * Plays a single video in its own activity. getStartIntent packs the URI, title, orientation,
 * speed flag and start position into extras, and init reads them before it builds the player view
 * and starts playback. A state listener seeks to the start position on the first PLAYING state,
 * records every state name and closes the screen on error. finish returns a result with a success
 * flag, error text and current position, and sends the same outcome as a tracking event.
 * PluginPresenter is hooked into creation, pause, destroy, the base context, the theme and
 * activity launches.
 */
package com.jalnelix.android.wdb.webview.video;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.vdplayer.view.AdvanceMediaPanel;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView;
import com.jalnelix.android.lib.vdplayer.view.player.VDPlayerView;
import com.jalnelix.android.wdb.business.tool.NullMap;
import com.jalnelix.android.wdb.webview.R;
import com.vidan.android.navtomain.ActivityStore;
import com.qualator.framework.annotation.Export;
import com.qualator.framework.bundle.PluginPresenter;

@Export
public class WebViewVideoPlayer extends AppCompatActivity {

    /**
     * These extra keys are shared by getStartIntent and parseIntentData, so both sides must use
     * these constants.
     */
    public static final String VIDEO_URI_KEY = "VIDEO_URI";
    public static final String VIDEO_TITLE = "VIDEO_TITLE";
    public static final String VIDEO_ORIENTATION = "VIDEO_ORIENTATION";
    public static final String VIDEO_SPEED = "VIDEO_SPEED";
    public static final String VIDEO_POSITION = "VIDEO_POSITION";
    VDPlayerView playerView;
    PluginPresenter mPluginPresenter = new PluginPresenter(this);
    private Uri videoSrc = null;
    private String videoTitle = null;
    private boolean supportSpeedPlay = false;
    private long playPosition = 0;
    /**
     * Guards the initial seek, so later PLAYING states, for example after a pause, do not jump
     * back to playPosition.
     */
    private boolean hasInitSeek = false;
    /**
     * Set only when onPause itself paused a playing video, so onResume does not restart a video
     * the user paused.
     */
    private boolean isAutoPaused = false;
    private boolean isPlaySuccess = false; // 是否播放过
    private String mErrorMessage = "";  // 异常信息
    /**
     * Collects each state name followed by ", ", trailing separator included, and is sent with the
     * tracking event.
     */
    private StringBuilder mPlayStates = new StringBuilder();  // 播放状态

    /**
     * Any screenOrientation other than SCREEN_ORIENTATION_PORTRAIT opens in landscape, and any
     * non-zero speed enables speed play.
     */
    public static Intent getStartIntent(Context context, Uri videoUri, String title, int screenOrientation, int speed, long position) {
        Intent intent = new Intent(context, WebViewVideoPlayer.class);
        intent.putExtra(VIDEO_TITLE, title);
        intent.putExtra(VIDEO_URI_KEY, videoUri);
        intent.putExtra(VIDEO_ORIENTATION, screenOrientation);
        intent.putExtra(VIDEO_SPEED, speed);
        intent.putExtra(VIDEO_POSITION, position);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter's onCreate runs ahead of super.onCreate; attachBaseContext has already
        // wrapped the context by this point.
        mPluginPresenter.onCreate();
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 当前处于播放状态
        if (playerView.isStarted() && !playerView.isPaused()) {
            isAutoPaused = true;
            playerView.pause();
        }
        mPluginPresenter.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isAutoPaused) {
            isAutoPaused = false;
            playerView.start();
        }
    }

    private void init() {
        // Order matters here. The intent is parsed before the media panel takes its title and
        // speed flag. The state listener is attached before start, so the first PLAYING state is
        // seen for the initial seek.
        setContentView(R.layout.wdb_webview_activity_video_player);
        parseIntentData();
        findViews();
        configPlayer();
        setupViews();
    }

    private void parseIntentData() {
        videoSrc = getIntent().getParcelableExtra(VIDEO_URI_KEY);
        videoTitle = getIntent().getStringExtra(VIDEO_TITLE);
        if (getIntent().getIntExtra(VIDEO_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        supportSpeedPlay = getIntent().getIntExtra(VIDEO_SPEED, 0) != 0;
        // Defaults to 0 when absent; the value is passed to seekTo as it is.
        playPosition = getIntent().getLongExtra(VIDEO_POSITION, 0);
    }

    private void findViews() {
        playerView = (VDPlayerView) findViewById(R.id.player_view);
        playerView.getDefaultLogicController().setPlayUnique(true);

        AdvanceMediaPanel mediaPanel = new AdvanceMediaPanel(this);
        playerView.setMediaPanel(mediaPanel);
        mediaPanel.setTitle(videoTitle);
        mediaPanel.enableSpeedPlay(supportSpeedPlay);
    }

    private void setupViews() {
        playerView.setDataSource(videoSrc, null);
        playerView.start();
    }

    private void configPlayer() {
        playerView.addStateListener(new VDVideoView.OnStateListener() {
            @Override
            public void beforeStateChange(VDVideoView.PlayStateParams prevState, VDVideoView.PlayStateParams newState) {

            }

            @Override
            public void onStateChange(VDVideoView.PlayStateParams prevState, VDVideoView.PlayStateParams newState) {
                // The first PLAYING state triggers a single seekTo(playPosition); with the default
                // of 0 this seeks to the start.
                if (newState == VDVideoView.PlayStateParams.PLAYING && !hasInitSeek) {
                    playerView.seekTo(playPosition);
                    hasInitSeek = true;
                }
                Log.e(WebViewVideoPlayer.class.getSimpleName(), newState.name());
                mPlayStates.append(newState.name()).append(", ");
                if (newState == VDVideoView.PlayStateParams.PLAYING) {
                    // isPlaySuccess stays true once set, but finish still reports failure if an
                    // error message was recorded.
                    isPlaySuccess = true;
                }
            }

            @Override
            public void onError(int frameworkError, int impError) {
                // Example: errors 1 and -2 give "frameworkError:1, impError:-2", and a non-empty
                // message makes finish report playSuccess false.
                mErrorMessage = String.format("frameworkError:%s, impError:%s", frameworkError, impError);
                finish();
            }

            @Override
            public void onBufferingStart() {
            }

            @Override
            public void onBufferingEnd() {
            }
        });
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // Success needs both a PLAYING state and no error, so an error after playback started
        // still yields false.
        intent.putExtra("playSuccess", isPlaySuccess && TextUtils.isEmpty(mErrorMessage));
        intent.putExtra("errorMsg", mErrorMessage);
        intent.putExtra("currentPosition", playerView.getCurrentPosition());
        // setResult must come before super.finish for the caller to receive these extras.
        // RESULT_OK is used on errors too, so callers must read playSuccess.
        setResult(RESULT_OK, intent);

        // 统计打点
        NullMap map = new NullMap(3);
        map.put("playSuccess", isPlaySuccess && TextUtils.isEmpty(mErrorMessage));
        map.put("playStates", mPlayStates.toString());
        map.put("errorMsg", mErrorMessage);
        WDUT.trackClickEvent("JSBridge_Player", map);

        super.finish();
        ActivityStore.detectAppTask(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every context use in this activity goes through the context the presenter builds from
        // newBase.
        super.attachBaseContext(mPluginPresenter.createContext(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPluginPresenter.onDestroy();
    }

    @Override
    public void setTheme(int resid) {
        int themeId = mPluginPresenter.getTheme(resid);
        // A theme id of 0 from the presenter means no mapping, so the requested theme is applied
        // as it is.
        if (themeId == 0) {
            themeId = resid;
        }
        super.setTheme(themeId);
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        super.startActivities(intents, options);
        ActivityStore.recordStartNext(this);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The presenter sees the intent before the launch. This overload also records the launch
        // in ActivityStore, while the options overload does not.
        mPluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode);
        ActivityStore.recordStartNext(this);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode,
                                       Bundle options) {
        mPluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        // Here the launch is recorded before it happens, whereas startActivities records it
        // afterwards.
        ActivityStore.recordStartNext(this);
        return super.startActivityIfNeeded(intent, requestCode, options);
    }
}
