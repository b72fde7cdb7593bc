/*
 * Runs Smart Stay (service bit 4) and Smart Rotation (bit 8) on camera preview frames through the
 * native SmartScreen library. For each frame it first writes the raw bytes to a file if dumping is
 * on. It then picks the bits that some client requested and that are also active, runs the
 * matching analysis, and returns a Response tagged with the bits it ran. Stay results depend on a
 * frame counter and a latch that frameCountReset clears. Rotation can use a UI orientation set
 * from outside in place of the frame's own.
 */
package com.samsung.android.smartface;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Slog;

import com.sec.android.smartface.SmartScreen;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StayRotationWorker extends Worker {
    /**
     * -1 means no override, so each frame's own UI orientation is used.
     */
    private int mRotationUI = -1;
    /**
     * Counts Smart Stay frames since the last reset and is passed to processSmartStay. mFixed
     * latches a forced "no stay" result.
     */
    private int mFrameCount = 0;
    private boolean mFixed = false;
    /**
     * The two values have separate locks, so setting one from another thread does not wait on a
     * running stay analysis.
     */
    private final Object ROTATION_LOCK = new Object();
    private final Object FRAME_COUNT_LOCK = new Object();

    public StayRotationWorker(Context context, String name, int service_type, SmartFaceIndicator indicator,
                              CameraController controller, Handler listenerhandler) {
        super(context, name, service_type, indicator, controller, listenerhandler);
    }

    /**
     * After this call the next stay frame is again index 0 and the latch can be set anew.
     */
    public void frameCountReset() {
        synchronized (FRAME_COUNT_LOCK) {
            mFrameCount = 0;
            mFixed = false;
        }
    }

    public void setSmartRotationUIOrientation(int ui_orientation) {
        synchronized (ROTATION_LOCK) {
            mRotationUI = ui_orientation;
            Slog.e(TAG, "Set mRotationUI: " + mRotationUI);
        }
    }

    @Override
    protected Response Process(PreviewData data) {

        // Writes the raw preview bytes to /data/log/SR<MMddHHmmssSSS>.yuv. Any failure is logged,
        // and the frame is still processed.
        if (SmartFaceService.mDumpPreview) {
            SimpleDateFormat dataFormat = new SimpleDateFormat("MMddHHmmssSSS");
            FileOutputStream out;
            try {
                out = new FileOutputStream("/data/log/SR" + dataFormat.format(new Date(System.currentTimeMillis())) + ".yuv");
                try {
                    out.write(data.mData, 0, data.mData.length);
                    out.close();
                } catch (IOException e) {
                    Slog.e(TAG, "Error IOException", e);
                    out.close();
                }
            } catch (Exception e) {
                Slog.e(TAG, "Error Exception", e);
            }
        }

        boolean bStay = false;
        boolean bRotation = false;
        for (SmartFaceService.Client client : mClientList) {
            // A client counts only if bit 4 is set both in its request and in the active type. For
            // example, a request of 12 with active 4 turns on stay only.
            if (((client.getRequestedServiceType() & 4) & mActiveServiceType) != 0) {
                bStay = true;
            }
            if (((client.getRequestedServiceType() & 8) & mActiveServiceType) != 0) {
                bRotation = true;
            }

        }

        FaceInfo info = new FaceInfo();
        info.needToRotate = 0;
        info.needToStay = 0;

        if (bStay) {
            synchronized (FRAME_COUNT_LOCK) {
                int cam_land = 0;
                long time1 = SystemClock.uptimeMillis();
                // The hash file path is per user, in the app's files directory. The mode flag is 0
                // for a luminance-only (vision) frame and 1 for NV21. cam_land is always 0.
                int ret = SmartScreen.processSmartStay(data.mData, data.mWidth, data.mHeight, data.mUIOrientation,
                        mContext.getFilesDir().getAbsolutePath() + "/smart_stay_hash_" + UserHandle.myUserId() + ".dmc",
                        5.f, data.bVisionMode ? 0 : 1, mFrameCount, cam_land);

                // Any return of 0 or more means stay, and any negative return means no stay.
                info.needToStay = ret > -1 ? 1 : 0;
                long time2 = SystemClock.uptimeMillis();

                // A return of exactly -100 on the first frame after a reset sets mFixed.
                // needToStay is then forced to 0 on every later frame until frameCountReset.
                if (ret == -100 && mFrameCount == 0) mFixed = true;

                if (mFixed) info.needToStay = 0;

                Slog.e(TAG, "processSmartStay[" + (time2 - time1) + "ms], ret: " + ret + " needToStay: " + info.needToStay + " mFrameCount: " + mFrameCount + " mFixed: " + mFixed);

                mFrameCount++;
            }
        }

        if (bRotation) {
            int ui_orientation = data.mUIOrientation;
            synchronized (ROTATION_LOCK) {
                // The override is copied to a local under the lock, so the native call runs
                // without holding it.
                if (mRotationUI != -1) ui_orientation = mRotationUI;
            }

            Slog.e(TAG, "UI Orientation for SmartRotation: " + ui_orientation);

            long time1 = SystemClock.uptimeMillis();
            int ret = SmartScreen.processSmartRotation(data.mData, data.mWidth, data.mHeight, ui_orientation,
                    data.bVisionMode ? 0 : 1);

            // The same rule as stay applies: 0 or more means rotate.
            info.needToRotate = ret > -1 ? 1 : 0;
            long time2 = SystemClock.uptimeMillis();
            Slog.e(TAG, "processSmartRotation[" + (time2 - time1) + "ms], ret: " + ret + " needToRotate: " + info.needToRotate);
        }

        // Stays null when neither feature applies; Worker then logs and sends nothing. Otherwise
        // the type holds the bits actually run, for example 12 when both ran.
        Response ret = null;

        if (bStay || bRotation) {
            ret = new Response(info, (bStay ? 4 : 0) |
                    (bRotation ? 8 : 0));
        }

        return ret;
    }

    @Override
    protected void cleanUp() {
    }
}
