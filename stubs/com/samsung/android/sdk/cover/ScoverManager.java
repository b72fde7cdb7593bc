// Stand-in for the cover SDK's manager. The cover is a device: this stand-in takes its state from
// the system's "com.samsung.cover.OPEN" broadcast (extra "coverOpen"), received while a listener is
// registered, and passes it on to the listeners.
package com.samsung.android.sdk.cover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.CopyOnWriteArrayList;

public class ScoverManager {
    private final Context mContext;
    private final CopyOnWriteArrayList<StateListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile ScoverState mState;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mState = new ScoverState(intent.getBooleanExtra("coverOpen", false));
            for (StateListener listener : mListeners) {
                listener.onCoverStateChanged(mState);
            }
        }
    };

    public ScoverManager(Context context) {
        mContext = context;
    }

    public synchronized void registerListener(StateListener listener) {
        if (mListeners.isEmpty()) {
            mContext.registerReceiver(mReceiver, new IntentFilter("com.samsung.cover.OPEN"));
        }
        mListeners.addIfAbsent(listener);
    }

    public synchronized void unregisterListener(StateListener listener) {
        if (mListeners.remove(listener) && mListeners.isEmpty()) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    /** The last state received, null before any. */
    public ScoverState getCoverState() {
        return mState;
    }

    public abstract static class StateListener {
        public abstract void onCoverStateChanged(ScoverState state);
    }
}
