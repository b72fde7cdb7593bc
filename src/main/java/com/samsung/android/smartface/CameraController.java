/*
 * Opens the first front-facing camera at 640x480 NV21 and forwards every preview buffer, camera
 * error and callback reset to one CameraListener. mCamera is the shared state: it is null whenever
 * no camera is held, and openCamera, closeCamera, isOpened and updateCameraMode all lock the
 * controller around it. A failed open is reported asynchronously on the controller's
 * HandlerThread. A retry posted there later runs close and then open as one locked step, using the
 * service type stored by the last openCamera or updateCameraMode. cleanUp must come last, because
 * it quits the thread that retries and error reports run on.
 */
package com.samsung.android.smartface;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Slog;

/**
 * Opens the front camera for the active clients and hands its preview frames to the listener.
 * Retries run on the controller's own thread; the public methods are synchronized.
 */
public class CameraController {
    private static final String TAG = "SmartFaceService.CameraController";
    /**
     * Passed to onError when no front camera could be opened, alongside the platform's own camera
     * error codes.
     */
    public static final int ERROR_OPEN_FAILED = 1001;
    /**
     * Delays in milliseconds for retryCameraAsync: the short one by default, the long one when
     * wait_longer is true.
     */
    private static final long RETRY_DELAY = 500;
    private static final long RETRY_DELAY_LONG = 3000;

    /**
     * onPreviewFrame's boolean result is ignored by mPreviewCallback; onCallbackReset follows
     * every updateCameraMode that changes the type.
     */
    public interface CameraListener {
        boolean onPreviewFrame(byte[] data);

        void onError(int error);

        void onCallbackReset();
    }

    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Applied to every opened camera, so an NV21 buffer is 640 * 480 * 3 / 2 = 460800 bytes, of
     * which the first 307200 are luma.
     */
    public static final Size PreviewSize = new Size(640, 480);

    /**
     * Null exactly when no camera is held; openCamera's loop and every public method test this
     * instead of keeping a separate flag.
     */
    Camera mCamera;
    private final CameraListener mListener;
    private final HandlerThread mThread;
    final Handler mHandler;
    private int mServiceType;

    /**
     * A single instance, so updateCameraMode can install the same callback again without building
     * a new one.
     */
    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            mListener.onPreviewFrame(data);
        }
    };

    public CameraController(Context context, CameraListener listener) {
        mListener = listener;
        // The thread is started here and only stopped in cleanUp, so each controller owns one live
        // looper for its whole life.
        mThread = new HandlerThread("SmartFaceService Camera Handler");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    public synchronized void openCamera(int service_type) {
        // Stored before the early return, so a later retry reopens with the newest type even when
        // the camera was already open.
        mServiceType = service_type;
        if (mCamera != null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Cameras are tried in id order and the loop stops at the first front camera that opens
        // with its parameters set.
        for (int id = 0; id < Camera.getNumberOfCameras() && mCamera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) continue;
            try {
                mCamera = Camera.open(id);
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setPreviewSize(PreviewSize.width, PreviewSize.height);
                parameters.setPreviewFormat(ImageFormat.NV21);
                mCamera.setParameters(parameters);
                mCamera.setErrorCallback(new Camera.ErrorCallback() {
                    @Override
                    public void onError(int error, Camera camera) {
                        mListener.onError(error);
                    }
                });
                mCamera.setPreviewCallback(mPreviewCallback);
                mCamera.startPreview();
            } catch (RuntimeException e) {
                Slog.e(TAG, "Cannot open camera " + id, e);
                // Releasing and nulling mCamera here keeps the loop going, so a failure on one
                // front camera still lets a later id be tried.
                closeCamera();
            }
        }
        if (mCamera == null) {
            // Reported from the controller's thread, once the caller has counted its clients.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onError(ERROR_OPEN_FAILED);
                }
            });
        }
    }

    /**
     * Removing both callbacks before release means no frame or error reaches the listener from a
     * released camera; calling this when closed does nothing.
     */
    public synchronized void closeCamera() {
        if (mCamera == null) return;
        mCamera.stopPreview();
        mCamera.setPreviewCallback(null);
        mCamera.setErrorCallback(null);
        mCamera.release();
        mCamera = null;
    }

    public synchronized boolean isOpened() {
        return mCamera != null;
    }

    /**
     * Does nothing when closed or when the type is unchanged, so onCallbackReset fires only on a
     * real mode switch.
     */
    public synchronized void updateCameraMode(int service_type) {
        if (mCamera == null || service_type == mServiceType) return;
        mServiceType = service_type;
        mCamera.setPreviewCallback(mPreviewCallback);
        mListener.onCallbackReset();
    }

    /**
     * Not synchronized itself; the posted task takes the controller lock so no other call can slip
     * between its close and its reopen.
     */
    public void retryCameraAsync(boolean wait_longer) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (CameraController.this) {
                    closeCamera();
                    openCamera(mServiceType);
                }
            }
        }, wait_longer ? RETRY_DELAY_LONG : RETRY_DELAY);
    }

    public void cleanUp() {
        // Pending retries and error reports are dropped first, so none of them can reopen the
        // camera after it is closed.
        mHandler.removeCallbacksAndMessages(null);
        closeCamera();
        mThread.quitSafely();
    }
}
