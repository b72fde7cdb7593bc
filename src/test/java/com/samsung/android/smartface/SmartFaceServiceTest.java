/*
 * Robolectric tests that drive SmartFaceService end to end through SmartFaceServiceStarter. Each
 * test turns on the features and settings for a service type, starts the service and registers
 * Client objects. It then feeds in preview frames, settings changes, broadcasts, sensor events or
 * camera errors and checks the onInfo strings, the camera state, wake locks, receivers and dumps.
 * settle() runs every looper the service hands work to, so a frame or setting has been fully
 * handled before any assertion. setUp clears the static instance and adds a front camera, and
 * tearDown calls cleanUp on whichever service the test started.
 */
package com.samsung.android.smartface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartFaceServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SmartFaceServiceStarter> starter;
    private SmartFaceService service;

    /**
     * Keeps the DeathRecipient instead of linking it, so a test can call binderDied itself to act
     * out a client's death.
     */
    static class Client extends SmartFaceServiceExample.Client {
        IBinder.DeathRecipient recipient;

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            this.recipient = recipient;
        }
    }

    @Before
    public void setUp() {
        // Clearing the static instance keeps a service from one test from being handed back to the
        // next.
        ReflectionHelpers.setStaticField(SmartFaceService.class, "sInstance", null);
        // A preview-dump flag left set by another test would otherwise carry over into this one.
        SmartFaceService.mDumpPreview = false;
        SmartFaceServiceExample.addFrontCamera();
    }

    @After
    public void tearDown() {
        if (service != null) service.cleanUp();
    }

    /** Turns the type's features and settings on and starts the service as the host does. */
    private SmartFaceService start(int type) {
        SmartFaceServiceExample.enable(type, 1);
        starter = Robolectric.buildService(SmartFaceServiceStarter.class).create().startCommand(0, 1);
        // onBind gives back the service object itself, so the tests can reach its package-private
        // fields directly.
        service = (SmartFaceService) starter.get().onBind(new Intent());
        // Without this the work the service queued while starting could still be pending when the
        // test registers its first client.
        settle();
        return service;
    }

    /** Lets the main looper, the listener thread and the workers finish what they were handed. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // The listener looper is taken from the first worker.
        shadowOf(service.mWorkers.get(0).mListenerHandler.getLooper()).idle();
        for (Worker worker : service.mWorkers) shadowOf(worker.getLooper()).idle();
        // The main looper is idled again so that anything queued on it by the worker or listener
        // steps also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void frame(byte[] data) {
        SmartFaceServiceExample.deliver(service, data);
        settle();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        settle();
    }

    private void putSetting(String name, int value) {
        Settings.System.putIntForUser(app.getContentResolver(), name, value, UserHandle.USER_CURRENT);
        settle();
    }

    /** A luma-only 640x480 frame, dark but for a bright box. */
    private static byte[] face(int left, int top, int right, int bottom) {
        byte[] data = new byte[640 * 480];
        // Bounds are inclusive, so FACE lights a box 241 pixels wide and 281 high, and every byte
        // outside it stays 0.
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) data[y * 640 + x] = (byte) 200;
        }
        return data;
    }

    private static final byte[] FACE = face(200, 100, 440, 380);
    /**
     * All-zero luma with no lit box, 307200 bytes like FACE.
     */
    private static final byte[] DARK = new byte[640 * 480];

    private String dump() {
        StringWriter out = new StringWriter();
        // No file descriptor is needed; the writer autoflushes so the StringWriter holds the full
        // output.
        service.dump(null, new PrintWriter(out, true), new String[0]);
        return out.toString();
    }

    @Test
    public void starterPublishesOneServiceAndCleansItUpOnDestroy() throws Exception {
        // A starter that is only created, bound and destroyed before any service exists must not
        // disturb the start below.
        Robolectric.buildService(SmartFaceServiceStarter.class).create().bind().destroy();
        SmartFaceService first = start(0x4);
        starter.startCommand(0, 2);
        // A second start command must not replace the running instance.
        assertSame(first, starter.get().onBind(new Intent()));
        assertTrue(first.register(new Client(), 0x4));
        assertTrue(first.mCameraController.isOpened());

        starter.destroy();
        assertFalse(first.mCameraController.isOpened());
        // After the starter is destroyed, registration is refused and the camera stays closed.
        assertFalse(first.register(new Client(), 0x4));
    }

    @Test
    public void supportedServicesFollowTheDeviceFeatures() {
        // The stay feature alone reports 0x4 | 0x8, and the value drops to 0 after cleanUp.
        assertEquals(0x4 | 0x8, start(0x4).getSupportedServices());
        service.cleanUp();
        assertEquals(0, service.getSupportedServices());

        SmartFaceServiceExample.enable(0x2, 1);
        // A new service built on the same starter sees both the earlier stay feature and the pause
        // feature, giving 0x3f.
        service = new SmartFaceService(starter.get());
        assertEquals(0x3f, service.getSupportedServices());
    }

    @Test
    public void firstActiveClientOpensTheCameraAndTheLastClosesIt() throws Exception {
        start(0x4);
        PowerManager.WakeLock wakeLock = ReflectionHelpers.getField(service, "mWakeLock");
        Client stay = new Client();
        Client rotation = new Client();
        assertTrue(service.register(stay, 0x4));
        // msgType 1 answers a registration and msgType 2 an unregistration, each carrying the
        // client's own type.
        assertEquals("onInfo msgType=1 serviceType=4", stay.next());
        assertTrue(service.mCameraController.isOpened());
        assertTrue(wakeLock.isHeld());

        service.registerAsync(rotation, 0x8);
        assertEquals("onInfo msgType=1 serviceType=8", rotation.next());
        service.unregisterAsync(rotation);
        assertEquals("onInfo msgType=2 serviceType=8", rotation.next());
        // The camera stays open while the stay client is still active.
        assertTrue(service.mCameraController.isOpened());

        service.unregister(stay);
        assertEquals("onInfo msgType=2 serviceType=4", stay.next());
        // Removing the last active client closes the camera and releases the service wake lock
        // together.
        assertFalse(service.mCameraController.isOpened());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void deadClientIsUnregisteredAndTheServiceStopsWithNothingOn() {
        start(0x4);
        Client client = new Client();
        service.register(client, 0x4);
        // binderDied unregisters the client, but the service keeps running while the stay setting
        // is still on.
        client.recipient.binderDied();
        assertFalse(service.mCameraController.isOpened());
        assertFalse(shadowOf(starter.get()).isStoppedBySelf());

        putSetting("intelligent_sleep_mode", 0);
        // With no client left, turning the setting off makes the service stop itself.
        assertTrue(shadowOf(starter.get()).isStoppedBySelf());
    }

    @Test
    public void stayIsFixedByACoveredFirstFrameUntilReset() throws Exception {
        start(0x4);
        Client client = new Client();
        service.register(client, 0x4);
        client.next();
        frame(FACE);
        // The first frame after registration or after a reset decides needToStay, and later frames
        // keep that value until the next reset.
        assertTrue(client.next().contains("needToStay=1"));

        service.setValue(client, "smart-stay-framecount-reset", "");
        frame(DARK);
        // After a reset the dark first frame gives 0, and a face in the following frame does not
        // change it.
        assertTrue(client.next().contains("needToStay=0"));
        frame(FACE);
        assertTrue(client.next().contains("needToStay=0"));

        service.setValue(client, "smart-stay-framecount-reset", "");
        frame(FACE);
        assertTrue(client.next().contains("needToStay=1"));
    }

    @Test
    public void previewDataTakesLumaAndNv21FramesAndDropsOtherSizes() throws Exception {
        start(0x4);
        Client client = new Client();
        service.register(client, 0x4);
        client.next();
        Worker worker = service.mStayRotationWorker;
        // Pausing the worker looper queues both frames before either is processed, so the test
        // checks they are handled independently.
        shadowOf(worker.getLooper()).pause();
        SmartFaceServiceExample.deliver(service, FACE);
        SmartFaceServiceExample.deliver(service, new byte[1000]);
        shadowOf(worker.getLooper()).unPause();
        settle();
        assertTrue(client.next().contains("needToStay=1"));
        // The 1000-byte frame matches neither 307200 (luma) nor 460800 (NV21) bytes and produces
        // no onInfo at all.
        assertNull(client.infos.poll());

        // 460800 bytes, with the luma of FACE in front and zero chroma after it.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        System.arraycopy(FACE, 0, nv21, 0, FACE.length);
        frame(nv21);
        assertTrue(client.next().contains("needToStay=1"));
    }

    @Test
    public void rotationFollowsTheFaceAndTheUiOrientationOverride() throws Exception {
        start(0x8);
        Client client = new Client();
        service.register(client, 0x8);
        client.next();
        // A box 401 pixels wide and 101 high, wider than tall, which gives needToRotate=1 with no
        // override.
        byte[] wide = face(100, 200, 500, 300);
        frame(wide);
        assertTrue(client.next().contains("needToRotate=1"));

        service.setValue(client, "smart-rotation-ui-orientation", "1");
        // Sent after "1"; with this pair the wide box gives needToRotate=0.
        service.setValue(client, "smart-rotation-ui-orientation", "landscape");
        frame(wide);
        assertTrue(client.next().contains("needToRotate=0"));

        // After "-1" the same wide box gives needToRotate=1 again.
        service.setValue(client, "smart-rotation-ui-orientation", "-1");
        frame(wide);
        assertTrue(client.next().contains("needToRotate=1"));
    }

    @Test
    public void scrollGetsTheMovementAndPauseTheFaceAbsence() throws Exception {
        start(0x1 | 0x2);
        Client scroll = new Client();
        Client pause = new Client();
        service.register(scroll, 0x1);
        service.register(pause, 0x2);
        scroll.next();
        pause.next();
        frame(face(400, 300, 500, 400));
        // 130 and 110 are the offsets of the box centre (450, 350) from the frame centre (320,
        // 240).
        assertEquals("onInfo msgType=0 serviceType=1 needToStay=0 needToRotate=0 horizontalMovement=130"
                + " verticalMovement=110 needToPause=0", scroll.next());
        assertTrue(pause.next().startsWith("onInfo msgType=0 serviceType=2"));

        frame(DARK);
        // In ScrollPauseWorker a dark frame leaves processSmartScroll without a result, which sets
        // needToPause to 1.
        assertTrue(pause.next().endsWith("needToPause=1"));
    }

    @Test
    public void lastClientTypeAndPageStatusReachTheScrollPauseWorker() {
        start(0x1 | 0x2);
        Client pause = new Client();
        Client scroll = new Client();
        service.register(pause, 0x2);
        // Registering 0x11 makes the worker record 16 as the last client type, not 0x11.
        service.register(scroll, 0x11);
        service.setValue(scroll, "smart-scroll-page-status", "3");
        StringWriter out = new StringWriter();
        service.mScrollPauseWorker.dump(new PrintWriter(out, true));
        assertTrue(out.toString().contains("mLastServiceTypeFromClient: 16"));
        assertTrue(out.toString().contains("mPageStatus: 3"));

        service.unregister(scroll);
        out = new StringWriter();
        service.mScrollPauseWorker.dump(new PrintWriter(out, true));
        // With the scroll client gone, the last type goes back to the remaining pause client's 2.
        assertTrue(out.toString().contains("mLastServiceTypeFromClient: 2"));
    }

    @Test
    public void pausedClientGetsNoFrames() throws Exception {
        start(0x4);
        Client paused = new Client();
        Client other = new Client();
        service.register(paused, 0x4);
        service.register(other, 0x4);
        paused.next();
        other.next();
        service.setValue(paused, "paused-state", "true");
        // Whatever the "maybe" value and the "resumed" key do, the client stays paused for the
        // next frame.
        service.setValue(paused, "paused-state", "maybe");
        service.setValue(paused, "resumed", "false");
        frame(FACE);
        assertTrue(other.next().contains("needToStay=1"));
        // poll returns null at once, so a stray frame for the paused client would fail here.
        assertNull(paused.infos.poll());

        // Only an explicit "false" for paused-state lets the client receive frames again.
        service.setValue(paused, "paused-state", "false");
        frame(FACE);
        assertTrue(paused.next().contains("needToStay=1"));
    }

    @Test
    public void settingsDecideTheActiveTypesWhileRunning() {
        // Every feature is marked present but every setting is off, so only the settings that
        // start() turns on count.
        SmartFaceServiceExample.enable(0x3f, 0);
        SystemProperties.set("SEC_FLOATING_FEATURE_SETTINGS_MOTION_CONCEPT_2014", "true");
        start(0x2 | 0x8);
        // With the motion concept property set, pause registration is refused here although its
        // setting is on.
        assertFalse(service.register(new Client(), 0x2));
        assertTrue(service.register(new Client(), 0x8));

        putSetting("accelerometer_rotation", 0);
        // Turning accelerometer_rotation off deactivates the rotation client and closes the
        // camera.
        assertFalse(service.mCameraController.isOpened());
        putSetting("motion_merged_mute_pause", 1);
        // Turning motion_merged_mute_pause on opens the camera again, though rotation is still
        // off.
        assertTrue(service.mCameraController.isOpened());
    }

    @Test
    public void multiWindowAndCoversSwitchTheServicesOff() {
        start(0x1);
        service.register(new Client(), 0x1);
        broadcast(new Intent("com.sec.android.action.NOTIFY_MULTIWINDOW_STATUS")
                .putExtra("com.sec.android.extra.MULTIWINDOW_RUNNING", true));
        assertFalse(service.mCameraController.isOpened());
        // A status broadcast without the running extra counts as multi-window having ended.
        broadcast(new Intent("com.sec.android.action.NOTIFY_MULTIWINDOW_STATUS"));
        assertTrue(service.mCameraController.isOpened());

        broadcast(new Intent("com.samsung.cover.OPEN").putExtra("coverOpen", false));
        assertFalse(service.mCameraController.isOpened());
        broadcast(new Intent("com.samsung.cover.OPEN").putExtra("coverOpen", true));
        assertTrue(service.mCameraController.isOpened());

        Configuration config = app.getResources().getConfiguration();
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        // Going from a shown hard keyboard (NO) to a hidden one (YES) switches the service off; a
        // second YES broadcast leaves it off.
        broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
        broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        assertFalse(service.mCameraController.isOpened());
        broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        assertFalse(service.mCameraController.isOpened());
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // Only a change back to HARDKEYBOARDHIDDEN_NO opens the camera again.
        assertTrue(service.mCameraController.isOpened());
    }

    @Test
    public void dockingTurnsFaceScrollOnAndUndockingOff() {
        start(0x1);
        broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
        // The default passed to getIntForUser is the opposite of the expected value, so a missing
        // setting cannot pass the check.
        assertEquals(1, Settings.System.getIntForUser(app.getContentResolver(), "face_smart_scroll", 0, UserHandle.USER_CURRENT));
        assertEquals(app.getString(R.string.smart_face_scroll_enable_on_dock), ShadowToast.getTextOfLatestToast());

        // A dock event without a dock state is handled as undocking.
        broadcast(new Intent(Intent.ACTION_DOCK_EVENT));
        assertEquals(0, Settings.System.getIntForUser(app.getContentResolver(), "face_smart_scroll", 1, UserHandle.USER_CURRENT));
        assertEquals(app.getString(R.string.smart_face_scroll_disabled_on_undock), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenOffDropsTheCoverListenerAndUserSwitchStops() {
        start(0x4);
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off unregisters exactly one receiver and screen on brings it back.
        assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());

        // Switching to any other user, here 10, makes the service stop itself.
        broadcast(new Intent(Intent.ACTION_USER_SWITCHED).putExtra(Intent.EXTRA_USER_HANDLE, 10));
        assertTrue(shadowOf(starter.get()).isStoppedBySelf());
    }

    @Test
    public void pauseClientsStopCountingInLowSmoothedLight() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        start(0x2);
        service.register(new Client(), 0x2);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {100}).build());
        // One bright reading followed by ten dark ones still keeps the camera open; the eleventh
        // dark reading closes it.
        for (int i = 0; i < 10; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {0}).build());
        }
        assertTrue(service.mCameraController.isOpened());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {0}).build());
        assertFalse(service.mCameraController.isOpened());
        service.cleanUp();
        // cleanUp must unregister the light sensor listener as well.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void cameraErrorReopensAndCallbackResetDropsQueuedFrames() throws Exception {
        start(0x4);
        Client client = new Client();
        service.register(client, 0x4);
        client.next();
        Camera first = service.mCameraController.mCamera;
        service.onError(Camera.CAMERA_ERROR_SERVER_DIED);
        // One second of main-looper time passes the 500 ms retry delay; idling the controller
        // looper then runs the close and reopen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(service.mCameraController.mHandler.getLooper()).idle();
        assertTrue(shadowOf(first).isReleased());
        assertNotSame(first, service.mCameraController.mCamera);
        assertTrue(service.mCameraController.isOpened());

        Worker worker = service.mStayRotationWorker;
        shadowOf(worker.getLooper()).pause();
        SmartFaceServiceExample.deliver(service, FACE);
        // A mode change between the queued frame and its processing makes the worker drop that
        // frame, so the client gets no onInfo.
        service.mCameraController.updateCameraMode(0x4 | 0x8);
        shadowOf(worker.getLooper()).unPause();
        settle();
        assertNull(client.infos.poll());
    }

    @Test
    public void missingFrontCameraIsRetriedLater() {
        ShadowCamera.clearCameraInfo();
        start(0x4);
        service.register(new Client(), 0x4);
        Looper controller = service.mCameraController.mHandler.getLooper();
        // With no front camera the open fails and the controller's thread reports the failure.
        shadowOf(controller).idle();
        assertFalse(service.mCameraController.isOpened());

        SmartFaceServiceExample.addFrontCamera();
        // Three seconds covers even CameraController's long retry delay of 3000 ms, and by then a
        // front camera is present.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(controller).idle();
        assertTrue(service.mCameraController.isOpened());
    }

    @Test
    public void statusIconAndScreenBrightLockFollowTheCameraAndTheFace() {
        start(0x1);
        // Taken right after start, before register, so it is the screen-bright lock that
        // ScrollPauseWorker drives with the face result.
        PowerManager.WakeLock bright = ShadowPowerManager.getLatestWakeLock();
        service.register(new Client(), 0x1);
        assertEquals("normal icon", lastIndicatorLog());
        frame(FACE);
        // A face in a scroll-type frame makes ScrollPauseWorker call setWakeLock(true), and a dark
        // frame calls setWakeLock(false).
        assertTrue(bright.isHeld());
        frame(DARK);
        assertFalse(bright.isHeld());

        putSetting("smart_scroll", 0);
        assertEquals("no icon", lastIndicatorLog());
    }

    private static String lastIndicatorLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SmartFaceIndicator");
        // Only the newest message under the indicator tag is compared, so earlier icon changes do
        // not matter.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void dumpShowsTheStateOnlyWithThePermission() {
        start(0x1);
        service.register(new Client(), 0x1);
        // A null client still sets the page status that later appears in the dump.
        service.setValue(null, "smart-scroll-page-status", "7");
        // Without the DUMP permission only the denial line is written.
        assertTrue(dump().startsWith("Permission Denial"));

        shadowOf(app).grantPermissions(Manifest.permission.DUMP);
        String dump = dump();
        assertTrue(dump.contains(" # of active clients: 1"));
        assertTrue(dump.contains("mPageStatus: 7"));
        assertTrue(dump.contains("[Client ("));
        assertTrue(dump.contains("Camera is opened"));
        assertTrue(dump.contains("Dump of SmartFaceService Activity"));
    }

    @Test
    public void screenDumpWritesFramesUnderDataLog() throws Exception {
        File dir = new File("/data/log");
        // The frames are written to a fixed absolute path, so the test creates it on the host if
        // it is missing.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        start(0x4);
        Client client = new Client();
        service.register(client, 0x4);
        service.setValue(client, "smart-screen-dump", "true");
        File[] before = dir.listFiles();
        frame(FACE);
        // Only SR*.yuv files that were not there before the frame are counted, so leftovers from
        // earlier runs are ignored.
        File[] written = dir.listFiles((d, name) -> name.startsWith("SR") && name.endsWith(".yuv")
                && !Arrays.asList(before).contains(new File(d, name)));
        assertEquals(1, written.length);
        // The file holds the raw frame exactly as delivered, 307200 bytes for FACE.
        assertEquals(FACE.length, written[0].length());
        for (File file : written) file.delete();
    }
}
