// Stand-in for the maker's video player library: the player view with its panel; with play-unique
// set, starting it pauses the player started before.
package com.jalnelix.android.lib.vdplayer.view.player;

import android.content.Context;
import android.util.AttributeSet;

import com.jalnelix.android.lib.vdplayer.view.AdvanceMediaPanel;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView;

import java.lang.ref.WeakReference;

public class VDPlayerView extends VDVideoView {

    private static WeakReference<VDPlayerView> lastStarted = new WeakReference<>(null);
    private final LogicController logicController = new LogicController();

    public VDPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LogicController getDefaultLogicController() {
        return logicController;
    }

    public void setMediaPanel(AdvanceMediaPanel panel) {
        addView(panel);
    }

    @Override
    public void start() {
        VDPlayerView last = lastStarted.get();
        if (logicController.isPlayUnique() && last != null && last != this && last.isStarted() && !last.isPaused()) {
            last.pause();
        }
        lastStarted = new WeakReference<>(this);
        super.start();
    }
}
