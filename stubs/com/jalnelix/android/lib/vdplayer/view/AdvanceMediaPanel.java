// Stand-in for the maker's video player library: the panel over the player, showing the title.
package com.jalnelix.android.lib.vdplayer.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AdvanceMediaPanel extends TextView {

    private boolean speedPlay;

    public AdvanceMediaPanel(Context context) {
        super(context);
        setTextColor(Color.WHITE);
    }

    public void setTitle(String title) {
        setText(title);
    }

    /** Whether the user may change the speed (the stand-in player always plays at 1x). */
    public void enableSpeedPlay(boolean enable) {
        speedPlay = enable;
    }
}
