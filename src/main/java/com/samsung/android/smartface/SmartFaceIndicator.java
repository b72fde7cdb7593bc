/*
 * Shows or hides the status bar icon in the "smart_scroll" slot, and holds a screen-bright wake
 * lock while the camera is open and a caller asks for it. Two inputs drive the icon: the active
 * service value set by onSettingChanged and the camera state set by onCameraStatusChanged. Each
 * setter stores its value and then calls update, which decides the icon from both. Every public
 * method is synchronized, so these two fields and the wake lock are read and changed under the
 * same monitor.
 */
package com.samsung.android.smartface;

import android.app.StatusBarManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Slog;

public class SmartFaceIndicator {
    private static final String TAG = "SmartFaceIndicator";
    private Context mContext = null;
    private StatusBarManager mService = null;
    private boolean mIsCameraOpened = false;
    private int mNormalIconId;
    /**
     * Zero means no service is active and the icon is always hidden; any non-zero value lets the
     * camera state decide.
     */
    private int mActiveService;
    /***
     * Indicator concept values: "always" or "none".
     */
    private static final String INDICATOR_CONCEPT_ALWAYS = "always";
    private static final String INDICATOR_CONCEPT_NONE = "none";

    private static final int INDICATOR_NOR = 0;
    /**
     * setIndicator treats any mode other than INDICATOR_NOR as "hide", so this value only matters
     * for not being 0.
     */
    private static final int INDICATOR_NONE = 2;

    public SmartFaceIndicator(Context context) {
        mContext = context;

        // "always" never equals "none", so this test is false and the icon shown is the
        // settings_facedetection drawable.
        if (INDICATOR_CONCEPT_ALWAYS.equals(INDICATOR_CONCEPT_NONE)) {
            mNormalIconId = R.drawable.stat_sys_smart_stay;
        } else {
            mNormalIconId = R.drawable.settings_facedetection;
        }

        mService = (StatusBarManager) context
                .getSystemService(Context.STATUS_BAR_SERVICE);
        mActiveService = 0;
        mIsCameraOpened = false;

        mPm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Created once here and only acquired or released through setWakeLock.
        mWakeLock = mPm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
    }

    public synchronized void onSettingChanged(int active_service) {
        mActiveService = active_service;
        update();
    }

    public synchronized void onCameraStatusChanged(boolean is_opened) {
        // When Smart Stay or Smart Rotation is active and camera has been opened,
        // the indicator have to be displayed.
        mIsCameraOpened = is_opened;
        update();
    }

    public synchronized void cleanUp() {
        // Hides the icon no matter what the service and camera state are. The stored state is left
        // as it is.
        setIndicator(INDICATOR_NONE);
    }

    /**
     * Callers hold the monitor. Because the constant comparison is false, the outcome is: service
     * 0 hides the icon; service non-zero with the camera open shows it; service non-zero with the
     * camera closed hides it.
     */
    private void update() {
        if (mActiveService == 0) {
            setIndicator(INDICATOR_NONE);
        } else {
            if (mIsCameraOpened) {
                if (INDICATOR_CONCEPT_ALWAYS.equals(INDICATOR_CONCEPT_NONE)) {
                    setIndicator(INDICATOR_NOR);
                } else {
                    setIndicator(INDICATOR_NOR);
                }
            } else {
                if (INDICATOR_CONCEPT_ALWAYS.equals(INDICATOR_CONCEPT_NONE)) {
                    setIndicator(INDICATOR_NOR);
                } else {
                    setIndicator(INDICATOR_NONE);
                }
            }
        }
    }

    private void setIndicator(int mode) {
        switch (mode) {
            case INDICATOR_NOR:
                // The icon is set before it is made visible, so the slot never appears with an old
                // image.
                mService.setIcon("smart_scroll", mNormalIconId, 0, null);
                mService.setIconVisibility("smart_scroll", true);
                Slog.d(TAG, "normal icon");
                break;
            default:
                mService.setIconVisibility("smart_scroll", false);
                Slog.d(TAG, "no icon");
                break;
        }
    }

    private PowerManager mPm;
    private PowerManager.WakeLock mWakeLock;

    /**
     * The lock is wanted only when the camera is open and on is true. For example, on=true with
     * the camera closed releases it. The isHeld checks keep acquire and release paired, because a
     * default wake lock is reference counted. userActivity is called before release so the screen
     * timeout counts from now.
     */
    public synchronized void setWakeLock(boolean on) {
        boolean isActive = mIsCameraOpened & on;
        if (isActive) {
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
                SmartFaceService.Logger.log(TAG, "mWakeLock.acquired (SCREEN_BRIGHT_WAKE_LOCK)", true);
            }
        } else {
            if (mWakeLock.isHeld()) {
                mPm.userActivity(SystemClock.uptimeMillis(), 0, 0);
                mWakeLock.release();
                SmartFaceService.Logger.log(TAG, "mWakeLock.released (SCREEN_BRIGHT_WAKE_LOCK)", true);
            }
        }
    }
}
