// Stand-in for the maker's media library: whether a create flow is running (1) or not (0).
package com.jalnelix.android.lib.media.state;

public class CreativeStateManager {

    private static final CreativeStateManager INSTANCE = new CreativeStateManager();

    private volatile CreativeState state = CreativeState.IDLE;

    public static CreativeStateManager getInstance() {
        return INSTANCE;
    }

    public CreativeState getCreativeState() {
        return state;
    }

    public void setCreativeState(CreativeState state) {
        this.state = state;
    }

    public enum CreativeState {
        IDLE(0), CREATING(1);

        private final int value;

        CreativeState(int value) {
            this.value = value;
        }

        public int stateInt() {
            return value;
        }
    }
}
