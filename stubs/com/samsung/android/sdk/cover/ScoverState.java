// Stand-in for the cover SDK's state of the cover.
package com.samsung.android.sdk.cover;

public class ScoverState {
    private final boolean mSwitchState;

    public ScoverState(boolean switchState) {
        mSwitchState = switchState;
    }

    /** True while the cover is open. */
    public boolean getSwitchState() {
        return mSwitchState;
    }
}
