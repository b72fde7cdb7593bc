/*
 * Runs smart scroll and smart pause on one preview frame and builds a single FaceInfo for
 * whichever of those types the current clients want. Process first combines the client requests
 * with the active and worker masks and stops when nothing is left. It then takes a consistent copy
 * of the last client type and page status and passes them with the frame to
 * SmartScreen.processSmartScroll. A null result means no face: the movements stay 0 and
 * needToPause becomes 1.
 */
package com.samsung.android.smartface;

import android.content.Context;
import android.os.Handler;
import android.util.Slog;

import com.sec.android.smartface.SmartScreen;

import java.io.PrintWriter;

/**
 * Runs smart scroll and smart pause on the same frame. The last client's type and the page status
 * have their own lock, because setters are called from other threads.
 */
public class ScrollPauseWorker extends Worker {
    /**
     * Bits 0x1, 0x10 and 0x20; only when one of them is requested does the face result drive the
     * wake lock.
     */
    private static final int SCROLL_TYPES = 0x1 | 0x10 | 0x20;
    private int mLastServiceTypeFromClient = 0;
    private int mPageStatus = 0;
    private final Object VALUE_LOCK = new Object();

    public ScrollPauseWorker(Context context, String name, int service_type, SmartFaceIndicator indicator,
                             CameraController controller, Handler listenerhandler) {
        super(context, name, service_type, indicator, controller, listenerhandler);
    }

    public void setLastServiceTypeFromClient(int service_type) {
        synchronized (VALUE_LOCK) {
            mLastServiceTypeFromClient = service_type;
        }
    }

    public void setPageStatus(int page_status) {
        synchronized (VALUE_LOCK) {
            mPageStatus = page_status;
        }
    }

    @Override
    protected Response Process(PreviewData data) {
        int service_type = 0;
        for (SmartFaceService.Client client : mClientList) {
            service_type |= client.getRequestedServiceType() & mActiveServiceType & mServiceType;
        }
        if (service_type == 0) {
            return null;
        }

        int last_service_type;
        int page_status;
        // Both values are copied under the lock so the native call runs with a matching pair and
        // without holding the lock.
        synchronized (VALUE_LOCK) {
            last_service_type = mLastServiceTypeFromClient;
            page_status = mPageStatus;
        }

        int[] ret = SmartScreen.processSmartScroll(data.mData, data.mWidth, data.mHeight, data.mUIOrientation,
                data.bVisionMode ? 0 : 1, last_service_type, page_status);

        FaceInfo info = new FaceInfo();
        if (ret != null) {
            info.horizontalMovement = ret[0];
            info.verticalMovement = ret[1];
        }
        info.needToPause = ret == null ? 1 : 0;
        Slog.e(TAG, "processSmartScroll: face " + (ret != null) + " service_type: " + service_type);

        // A pause-only frame (service_type 0x2) gives 0x2 & 0x31 = 0 and leaves the wake lock
        // untouched.
        if ((service_type & SCROLL_TYPES) != 0) {
            mSmartFaceIndicator.setWakeLock(ret != null);
        }

        return new Response(info, service_type);
    }

    @Override
    protected void cleanUp() {
        mSmartFaceIndicator.setWakeLock(false);
    }

    @Override
    public void dump(PrintWriter pw) {
        synchronized (VALUE_LOCK) {
            pw.println("  mLastServiceTypeFromClient: " + mLastServiceTypeFromClient);
            pw.println("  mPageStatus: " + mPageStatus);
        }
    }
}
