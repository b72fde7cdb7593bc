/*
 * A base class for background analysis threads fed with camera preview frames. The constructor
 * starts the thread and binds mHandler to its looper. onPreviewFrame, called from the frame
 * producer, copies a frame into mData under a lock and leaves one PROCESS_DATA message pending, so
 * only the newest frame is analysed. The handler copies mData into mTempData under the same lock,
 * then calls the subclass Process outside it. It routes the Response to each client that is not
 * paused and whose requested bits overlap the response bits. Clients are also filtered when added,
 * against the bits this worker supports.
 */
package com.samsung.android.smartface;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Slog;

import java.io.PrintWriter;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Worker extends HandlerThread {
    protected static final int PROCESS_DATA = 1;

    protected Handler mHandler;
    protected Handler mListenerHandler;
    protected Context mContext;
    protected CopyOnWriteArrayList<SmartFaceService.Client> mClientList;
    protected String TAG = "SmartFaceService.Worker";
    /**
     * Guards mData only. mTempData is touched only on the handler thread, so Process can work
     * while the next frame is being stored.
     */
    protected Object mPreviewDataLock = new Object();
    protected PreviewData mData;
    protected PreviewData mTempData;
    protected SmartFaceIndicator mSmartFaceIndicator;
    protected CameraController mCameraController;
    protected int mServiceType;
    /**
     * Set through setActiveServiceType and read by subclasses to decide which requested features
     * to run.
     */
    protected int mActiveServiceType;

    protected abstract Response Process(PreviewData data);

    protected abstract void cleanUp();

    public Worker(Context context, String name, int service_type, SmartFaceIndicator indicator, CameraController controller, Handler listenerhandler) {
        super(name);

        mHandler = null;
        mListenerHandler = null;

        TAG = name;
        mContext = context;
        mClientList = new CopyOnWriteArrayList<SmartFaceService.Client>();
        mClientList.clear();
        mData = new PreviewData();
        mTempData = new PreviewData();
        mServiceType = service_type;
        mSmartFaceIndicator = indicator;
        mCameraController = controller;
        mActiveServiceType = 0;

        // start must come before getLooper, because HandlerThread.getLooper waits for the running
        // thread's looper and returns null for a thread that was never started.
        start();
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Slog.d(TAG, "handleMessage: " + msg.what);
                switch (msg.what) {
                    case PROCESS_DATA:
                        synchronized (mPreviewDataLock) {
                            mTempData.copy(mData);
                        }

                        // Process runs after the lock is released, so a slow analysis does not
                        // block onPreviewFrame.
                        sendToClients(Process(mTempData));

                        break;
                    default:

                        break;
                }
            }
        };
        mListenerHandler = listenerhandler;
    }

    public final void addClient(SmartFaceService.Client client) {
        // A client is kept only if it requests at least one bit this worker supports. With
        // supported 12, a request of 4 is added and a request of 1 is ignored. No duplicate check
        // is made, so a client added twice is sent each response twice.
        if ((mServiceType & client.getRequestedServiceType()) != 0) {
            mClientList.add(client);
            Slog.d(TAG, "client added");
        }
    }

    public final void clearMessages() {
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        else
            Slog.e(TAG, "mHandler is NULL.");
    }

    public final void clearClients() {
        mClientList.clear();
    }

    public final void onPreviewFrame(byte[] data, int UI_orientation) {
        // With no clients, frames are dropped before any copy or message.
        if (mClientList.isEmpty()) {
            return;
        }

        synchronized (mPreviewDataLock) {
            // A frame whose length fits neither preview format is not stored, and no message is
            // queued.
            if (!mData.assign(data, UI_orientation)) {
                Slog.d(TAG, "Preview size had been changed. Discard preview data.");
                return;
            }
        }

        // Removing before sending leaves at most one pending message. If the handler is busy,
        // later frames overwrite mData, and only the latest is analysed.
        mHandler.removeMessages(PROCESS_DATA);
        mHandler.sendEmptyMessage(PROCESS_DATA);
    }

    @Override
    public final boolean quitSafely() {
        // Subclass cleanup runs on the calling thread before the looper is asked to stop.
        // quitSafely still lets already-due messages run.
        cleanUp();

        return super.quitSafely();
    }

    protected void updateClientsDone() {
        Slog.d(TAG, "updateClientsDone. def. do nothing.");
    }

    private void sendToClients(Response info) {
        if (info == null) {
            Slog.d(TAG, "Cannot send null data to client");
        } else {
            for (SmartFaceService.Client client : mClientList) {
                // Paused clients are skipped. The type passed on is the overlap of bits; for
                // example, request 12 with response 4 gives 4.
                if (((client.getRequestedServiceType() & info.mServiceType) != 0) && (!client.isPaused())) {
                    client.sendDataToClient(info.mInfo, client.getRequestedServiceType() & info.mServiceType);
                }
            }
        }
    }

    public final void setActiveServiceType(int service_type) {
        mActiveServiceType = service_type;
    }

    public final int getSupportedServiceType() {
        return mServiceType;
    }

    public void dump(PrintWriter pw) {
    }

    protected class PreviewData {
        public byte[] mData = new byte[0];
        public boolean bVisionMode;
        public int mWidth, mHeight;
        public int mUIOrientation;

        public PreviewData() {
        }

        /**
         * Accepts NV21 (width*height*3/2 bytes) or luminance-only vision frames (width*height
         * bytes), sized by CameraController.PreviewSize at call time. At 640x480 these are 460800
         * and 307200 bytes. The buffer is reallocated only when the length changes.
         */
        public boolean assign(byte[] preview, int ui_orientation) {
            CameraController.Size previewsize = CameraController.PreviewSize;
            if (preview.length != previewsize.width * previewsize.height * 3 / 2
                    && preview.length != previewsize.width * previewsize.height) {
                return false;
            }
            if (mData.length != preview.length) {
                mData = new byte[preview.length];
            }

            System.arraycopy(preview, 0, mData, 0, preview.length);
            mUIOrientation = ui_orientation;
            bVisionMode = false;

            boolean ret = false;

            if (preview.length == previewsize.width * previewsize.height * 3 / 2) { // NV21
                mWidth = previewsize.width;
                mHeight = previewsize.height;
                ret = true;
            } else if (preview.length == previewsize.width * previewsize.height) {
                bVisionMode = true;
                mWidth = previewsize.width;
                mHeight = previewsize.height;
                ret = true;
            }

            return ret;
        }

        /**
         * Makes a deep copy of the bytes and reuses this buffer when the lengths already match.
         */
        public void copy(PreviewData input) {
            if (mData.length != input.mData.length) {
                mData = new byte[input.mData.length];
            }

            System.arraycopy(input.mData, 0, mData, 0, input.mData.length);
            mUIOrientation = input.mUIOrientation;
            bVisionMode = input.bVisionMode;
            mWidth = input.mWidth;
            mHeight = input.mHeight;
        }
    }

    /**
     * Pairs a FaceInfo with the bitmask of services it answers, which sendToClients matches
     * against each client's request.
     */
    protected class Response {
        public FaceInfo mInfo;
        public int mServiceType;

        public Response(FaceInfo info, int service_type) {
            mInfo = info;
            mServiceType = service_type;
        }
    }
}
