// Stand-in for the maker's video player library: the player's play options.
package com.jalnelix.android.lib.vdplayer.view.player;

public class LogicController {

    private boolean playUnique;

    /** true: only one player plays at a time. */
    public void setPlayUnique(boolean playUnique) {
        this.playUnique = playUnique;
    }

    boolean isPlayUnique() {
        return playUnique;
    }
}
