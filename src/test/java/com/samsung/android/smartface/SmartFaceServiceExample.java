/*
 * A Robolectric runner that plays the host for one service type and prints what a client sees. It
 * sets the type's device features and settings, adds a front camera to the shadow camera list and
 * starts SmartFaceServiceStarter. It then registers a Client and pushes each frame file through
 * the opened camera's shadow preview callback. Every onInfo lands in the Client's queue as a
 * string and is printed after its frame; the register, per-frame and unregister results appear in
 * that order. The Client, enable, addFrontCamera and deliver helpers are reused by
 * SmartFaceServiceTest.
 */
package com.samsung.android.smartface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.hardware.Camera;
import android.os.UserHandle;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the host's part for the service type -Dtype (features, settings, a front camera),
 * starts the service, registers a client, hands it each frame file in -Dframes (640x480, luma only
 * or NV21) and prints every onInfo the client gets.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartFaceServiceExample {

    static class Client extends ISmartFaceClient.Stub {
        /**
         * Filled on whatever thread calls onInfo and drained by the test thread, hence a blocking
         * queue.
         */
        final LinkedBlockingQueue<String> infos = new LinkedBlockingQueue<>();

        @Override
        public void onInfo(int msgType, FaceInfo data, int serviceType) {
            String info = "onInfo msgType=" + msgType + " serviceType=" + serviceType;
            if (data != null) {
                info += " needToStay=" + data.needToStay + " needToRotate=" + data.needToRotate
                        + " horizontalMovement=" + data.horizontalMovement
                        + " verticalMovement=" + data.verticalMovement + " needToPause=" + data.needToPause;
            }
            infos.add(info);
        }

        String next() throws InterruptedException {
            // Returns null after five seconds without an onInfo, so a missing callback prints or
            // compares as null instead of hanging.
            return infos.poll(5, TimeUnit.SECONDS);
        }
    }

    /** Marks the device features of the type and turns its settings on, as the settings app would. */
    static void enable(int type, int value) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ContentResolver cr = app.getContentResolver();
        // 0x31 covers bits 0x1, 0x10 and 0x20, so any of those three types enables the
        // smart_scroll feature and setting.
        if ((type & 0x31) != 0) {
            pm.setSystemFeature("com.sec.android.smartface.smart_scroll", true);
            Settings.System.putIntForUser(cr, "smart_scroll", value, UserHandle.USER_CURRENT);
        }
        if ((type & 0x2) != 0) {
            pm.setSystemFeature("com.sec.android.smartface.smart_pause", true);
            Settings.System.putIntForUser(cr, "smart_pause", value, UserHandle.USER_CURRENT);
        }
        if ((type & 0x4) != 0) {
            pm.setSystemFeature("com.sec.android.smartface.smart_stay", true);
            Settings.System.putIntForUser(cr, "intelligent_sleep_mode", value, UserHandle.USER_CURRENT);
        }
        if ((type & 0x8) != 0) {
            pm.setSystemFeature("com.sec.android.smartface.smart_rotation", true);
            Settings.System.putIntForUser(cr, "intelligent_rotation_mode", value, UserHandle.USER_CURRENT);
            // The rotation type also writes accelerometer_rotation, which SmartFaceServiceTest
            // shows can switch the camera off on its own.
            Settings.System.putIntForUser(cr, "accelerometer_rotation", value, UserHandle.USER_CURRENT);
        }
    }

    static void addFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registered as camera id 0, so CameraController's front-camera search finds it on its
        // first try.
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Hands a frame to the opened camera's preview callback. */
    static void deliver(SmartFaceService service, byte[] frame) {
        // Only valid while the controller holds a camera; mCamera is null once it has closed.
        ShadowCamera camera = shadowOf(service.mCameraController.mCamera);
        camera.invokePreviewCallback(frame);
    }

    @Test
    public void run() throws Exception {
        // Integer.decode takes decimal or 0x-prefixed hex, so -Dtype=0x11 and -Dtype=17 mean the
        // same; the default is 4.
        int type = Integer.decode(System.getProperty("type", "4"));
        enable(type, 1);
        addFrontCamera();
        SmartFaceServiceStarter starter = Robolectric.buildService(SmartFaceServiceStarter.class)
                .create().startCommand(0, 1).get();
        // asInterface on a binder from the same process returns the local object, which is why the
        // cast to SmartFaceService further down works.
        ISmartFaceService service = ISmartFaceService.Stub.asInterface(starter.onBind(new Intent()));
        Client client = new Client();
        System.out.println("register: " + service.register(client, type));
        // The first onInfo is the registration reply, read here so that each later line pairs a
        // frame with its own result.
        System.out.println(client.next());
        for (String name : System.getProperty("frames", "").split(",")) {
            // An unset -Dframes splits into one empty name, which is skipped, so the run then only
            // registers and unregisters.
            if (name.isEmpty()) continue;
            deliver((SmartFaceService) service, Files.readAllBytes(Paths.get(name)));
            System.out.println(name + ": " + client.next());
        }
        service.unregister(client);
        System.out.println(client.next());
    }
}
