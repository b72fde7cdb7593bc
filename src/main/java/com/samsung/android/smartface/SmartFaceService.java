/*
 * Runs a single binder service that lets remote clients ask for camera-based face services, each
 * identified by a bit in an int mask. It drives one shared camera and a small set of workers.
 * Settings observers, broadcasts, the cover listener and the light sensor update enablement flags
 * under mLock. Each change rebuilds mActiveServiceType, then updateClientStatusLocked hands
 * registered clients out to the workers and opens, retunes or closes the camera. Preview frames
 * from CameraController go to every worker, and cleanUp tears everything down once, after which
 * the public entry points return early. A nested Logger keeps a bounded in-memory activity log
 * that dump prints.
 */
package com.samsung.android.smartface;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.util.Slog;
import android.view.WindowManager;
import android.widget.Toast;

import com.samsung.android.feature.FloatingFeature;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.cover.Scover;
import com.samsung.android.sdk.cover.ScoverManager;
import com.samsung.android.sdk.cover.ScoverState;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves the binder interface and also receives CameraController callbacks, so frames and camera
 * errors reach the same object that tracks clients.
 */
public class SmartFaceService extends ISmartFaceService.Stub implements CameraController.CameraListener {

    private final String TAG = SmartFaceService.class.getSimpleName();

    /**
     * Whether the device declares each system feature. These are read once in the constructor.
     * They decide which workers loadWorkers creates and which settings SmartScreenObserver reads;
     * an absent feature is always treated as disabled.
     */
    private boolean mHasSmartStay;
    private boolean mHasSmartRotation;
    private boolean mHasSmartScroll;
    private boolean mHasSmartPause;

    /**
     * Per-feature user settings as last read by SmartScreenObserver. Together with the cover,
     * multi-window and light state they decide which bits can be active and whether the service
     * stops itself.
     */
    private boolean mScrollEnabled;
    private boolean mPauseEnabled;
    private boolean mStayEnabled;
    private boolean mRotationEnabled;
    /**
     * Set from the multi-window broadcast. While it is true, updateActiveServiceTypeLocked leaves
     * out the scroll bits and the pause bit, but stay and rotation stay active.
     */
    private boolean mMultiWindowEnabled;

    /**
     * Both start true in initialize. While either is false, updateActiveServiceTypeLocked yields 0
     * and no client is served.
     */
    private boolean mClearCoverOpened;
    private boolean mFolderCoverOpened;

    /**
     * Goes false when the smoothed lux drops below LOW_LIGHT_THRESHOLD. updateClientStatusLocked
     * then masks bit 0x2 out of every client's effective service type.
     */
    private boolean mLightIntensityEnough;

    private Service mContext;
    /**
     * Bitmask of the services currently allowed. It is rebuilt from zero by
     * updateActiveServiceTypeLocked and ANDed with each client's request.
     */
    private int mActiveServiceType;
    /**
     * Counts from the previous updateClientStatusLocked pass. Comparing them with the new counts
     * detects zero-to-positive and positive-to-zero transitions, which open or close the camera
     * and register or unregister the light sensor.
     */
    private int mActiveClientNumber;
    private int mSmartPauseClientNumber;
    /**
     * Keyed by the client's binder, so a second register from the same binder is found and ignored
     * rather than creating a second Client.
     */
    private HashMap<IBinder, Client> mClientList;
    private SensorListener mSensorListener;
    protected ArrayList<Worker> mWorkers;

    private static SmartFaceService sInstance = null;

    /**
     * Thread on which UPDATE_COVER, the broadcasts, settings changes and light-sensor events are
     * delivered, so those recomputations run off the binder threads.
     */
    private HandlerThread mListenerThread;
    private Handler mListenerHandler;
    /**
     * Guards the client map, feature flags and counters. Every method ending in Locked expects its
     * caller to already hold it.
     */
    private final Object mLock = new Object();

    StayRotationWorker mStayRotationWorker = null;
    ScrollPauseWorker mScrollPauseWorker = null;
    private static final String DB_FACE_SCROLL = "face_smart_scroll";
    private static final String DB_SCREEN_ROTATION = "accelerometer_rotation";
    private static final String DB_MUTE_PAUSE = "motion_merged_mute_pause";
    private static final String DB_SMART_SCROLL = "smart_scroll";
    private static final String DB_SMART_PAUSE = "smart_pause";
    private static final String DB_SMART_ROTATION = "intelligent_rotation_mode";
    private static final String DB_SMART_SLEEP = "intelligent_sleep_mode";

    CameraController mCameraController;
    private PowerManager.WakeLock mWakeLock;
    private ContentResolver mContentResolver;
    SmartFaceIndicator mSmartFaceIndicator;
    /**
     * Previous hardKeyboardHidden reading, starting true, so that a change from not hidden to
     * hidden can be detected as the folder cover closing.
     */
    private boolean oldHardKeyboardHidden = true;
    private Scover mScover;
    private ScoverManager mScoverManager;
    private ScoverManager.StateListener mCoverStateListener;
    /**
     * True only when docking switched face scroll on. Undocking checks it so that only a change
     * made by docking is undone.
     */
    private boolean mChangedByDock;
    private boolean mFaceScrollState;

    /**
     * Set once by cleanUp. Entry points check it and return early, so nothing is registered or
     * processed after teardown.
     */
    private final AtomicBoolean mIsCleanedUp = new AtomicBoolean(false);

    /**
     * Compared with the smoothed mLux, not with single raw readings.
     */
    private static final float LOW_LIGHT_THRESHOLD = 10;
    private static Sensor mSensor;
    private static SensorManager mSensorManager;
    /**
     * Exponentially smoothed lux. It is reset to NaN each time the sensor is registered so the
     * first new reading is taken as is.
     */
    private float mLux;
    private SmartScreenObserver mSmartScreenObserver;
    /**
     * Toggled only through the smart-screen-dump key in setValue.
     */
    public static boolean mDumpPreview = false;

    /**
     * Order matters here. The listener handler must exist before CameraController,
     * SmartScreenObserver and the workers receive it, and the feature flags must be read before
     * initialize calls loadWorkers.
     */
    SmartFaceService(Service context) {
        Log.e(TAG, "SmartFaceService constructor for user: " + UserHandle.myUserId());
        mContext = context;
        mActiveClientNumber = 0;
        mSmartPauseClientNumber = 0;
        mLastServiceTypeFromClient = 0;
        mClientList = new HashMap<IBinder, Client>();
        mWorkers = new ArrayList<Worker>();
        mLastClient = new ArrayDeque<Client>();
        mListenerThread = new HandlerThread("SmartFaceService Listener Handler");
        mListenerThread.start();
        // Handles UPDATE_COVER by recomputing the active type and client status under mLock on the
        // listener thread; other message codes are ignored.
        mListenerHandler = new Handler(mListenerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UPDATE_COVER:
                        synchronized (mLock) {
                            Logger.log(TAG,
                                    "Update service state according to cover state: "
                                            + mClearCoverOpened, true);
                            updateActiveServiceTypeLocked();
                            updateClientStatusLocked();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        mCameraController = new CameraController(mContext, this);

        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mContentResolver = mContext.getContentResolver();
        mSmartFaceIndicator = new SmartFaceIndicator(mContext);

        mSmartScreenObserver = new SmartScreenObserver();
        // All six keys share one observer whose onChange rereads every setting, so it does not
        // matter which key fired. USER_CURRENT ties the observation to the current user.
        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(DB_SMART_SCROLL), false,
                mSmartScreenObserver, UserHandle.USER_CURRENT);
        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(DB_MUTE_PAUSE), false,
                mSmartScreenObserver, UserHandle.USER_CURRENT);
        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(DB_SMART_PAUSE), false,
                mSmartScreenObserver, UserHandle.USER_CURRENT);
        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(DB_SMART_SLEEP), false,
                mSmartScreenObserver, UserHandle.USER_CURRENT);
        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(DB_SMART_ROTATION), false,
                mSmartScreenObserver, UserHandle.USER_CURRENT);
        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(DB_SCREEN_ROTATION), false,
                mSmartScreenObserver, UserHandle.USER_CURRENT);

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // Feature checks done once; later changes to the declared features are not picked up while
        // this object lives.
        mHasSmartStay = mContext.getPackageManager().hasSystemFeature(
                "com.sec.android.smartface.smart_stay");
        mHasSmartRotation = mContext.getPackageManager().hasSystemFeature(
                "com.sec.android.smartface.smart_rotation");
        mHasSmartScroll = mContext.getPackageManager().hasSystemFeature(
                "com.sec.android.smartface.smart_scroll");
        mHasSmartPause = mContext.getPackageManager().hasSystemFeature(
                "com.sec.android.smartface.smart_pause");

        // Runs last, because it loads workers and performs the first settings read and client
        // computation using everything set up above.
        initialize();

        Logger.log(TAG, "SmartFaceService Started.", false);
        Log.e(TAG, "SmartFaceService constructor done");
    }

    /**
     * ORs each worker's supported mask. With both workers loaded this is 0x1|0x2|0x10|0x20 from
     * one and 0x4|0x8 from the other, giving 0x3f. It returns 0 after cleanUp.
     */
    public int getSupportedServices() {
        int services = 0;
        if (mIsCleanedUp.get()) {
            return services;
        }
        for (Worker worker : mWorkers) {
            services = services | worker.getSupportedServiceType();
        }

        return services;
    }

    /**
     * Registers a binder client for a service mask. It returns whether any requested bit is active
     * right now, so the caller learns at once whether data will flow.
     */
    public boolean register(ISmartFaceClient client, int serviceType) {
        if (mIsCleanedUp.get()) {
            return false;
        }
        Logger.log(TAG, "register:" + SystemClock.uptimeMillis(), false);
        // Read before clearCallingIdentity, because after clearing it would report this process's
        // own pid.
        int calling_pid = getCallingPid();
        // Calls into system services below then run under this service's identity; the identity is
        // restored before returning.
        long identityToken = clearCallingIdentity();
        Logger.log(
                TAG,
                "register, serviceType(" + Integer.toBinaryString(serviceType) + ") pid "
                        + calling_pid + " : " + getAppName(calling_pid), true);
        boolean success;
        synchronized (mLock) {
            // A lookup hit means the same binder is already registered, and nothing is changed.
            Client new_client = mClientList.get(client.asBinder());
            if (new_client == null) {
                new_client = new Client(client, this, serviceType, calling_pid,
                        getAppName(calling_pid));

                // Only clients asking for at least one bit the scroll/pause worker supports join
                // mLastClient. The newest of them decides the single service type that worker is
                // told about.
                if (mScrollPauseWorker != null
                        && (mScrollPauseWorker.getSupportedServiceType() & serviceType) != 0) {
                    mLastClient.addLast(new_client);

                    // Priority order is 0x10, then 0x1, then 0x2, then 0x20. For example,
                    // serviceType 0x3 selects 0x1, and 0x22 skips 0x10 and 0x1 and selects 0x2.
                    if ((serviceType & 0x10) != 0) {
                        mLastServiceTypeFromClient = 0x10;
                    } else if ((serviceType & 0x1) != 0) {
                        mLastServiceTypeFromClient = 0x1;
                    } else if ((serviceType & 0x2) != 0) {
                        mLastServiceTypeFromClient = 0x2;
                    } else if ((serviceType & 0x20) != 0) {
                        mLastServiceTypeFromClient = 0x20;
                    }

                    Logger.log(TAG, "send LastServiceTypeFromClient to scroll pause worker: "
                            + mLastServiceTypeFromClient, false);
                    mScrollPauseWorker.setLastServiceTypeFromClient(mLastServiceTypeFromClient);
                }

                // Inserted before updateClientStatusLocked so the new client is counted and can
                // open the camera. The register callback to the client is sent only after that.
                mClientList.put(client.asBinder(), new_client);
                updateClientStatusLocked();
                new_client.notifyRegisterStatus(true);
            } else {
                Logger.log(TAG, "Duplicated connection from same client. Ignore", false);
            }
            // Also evaluated for a duplicate registration, using the mask stored on the first
            // register rather than the new serviceType argument.
            success = (new_client.getRequestedServiceType() & mActiveServiceType) != 0;
        }
        restoreCallingIdentity(identityToken);
        return success;
    }

    /**
     * Delegates to register and discards its boolean result.
     */
    public void registerAsync(ISmartFaceClient client, int serviceType) {
        if (mIsCleanedUp.get()) {
            return;
        }
        Logger.log(TAG, "registerAsync:" + SystemClock.uptimeMillis(), false);
        register(client, serviceType);
    }

    /**
     * Worker-tuning keys and the dump flag are applied right away, no matter which client sends
     * them. Any other key is passed to that client's own Client.setValue, and only an accepted
     * change triggers a recompute.
     */
    public void setValue(ISmartFaceClient client, String key, String value) {
        if (mIsCleanedUp.get()) {
            return;
        }
        Logger.log(TAG, "setValue, key: " + key + " value: " + value, false);

        // Non-numeric values are logged and dropped. If the matching worker was never loaded, the
        // command is ignored.
        if ("smart-rotation-ui-orientation".equals(key)) {
            int ui_orientation;
            try {
                ui_orientation = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Logger.log(TAG, "Wrong Command value from client. Ignore.", false);
                return;
            }
            if (mStayRotationWorker != null)
                mStayRotationWorker.setSmartRotationUIOrientation(ui_orientation);
            return;
        } else if ("smart-stay-framecount-reset".equals(key)) {
            if (mStayRotationWorker != null)
                mStayRotationWorker.frameCountReset();
            return;
        } else if ("smart-scroll-page-status".equals(key)) {
            int page_status;
            try {
                page_status = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Logger.log(TAG, "Wrong Command value from client. Ignore.", false);
                return;
            }
            if (mScrollPauseWorker != null)
                mScrollPauseWorker.setPageStatus(page_status);
            return;
        } else if ("smart-screen-dump".equals(key)) {
            // Any value other than exactly "true" turns dumping off.
            mDumpPreview = "true".equals(value);
            return;
        }

        synchronized (mLock) {
            Client service_client = mClientList.get(client.asBinder());
            if (service_client != null) {
                // Client.setValue returns true only for paused-state with "true" or "false", so
                // only then are clients redistributed.
                if (service_client.setValue(key, value))
                    updateClientStatusLocked();
            } else {
                Logger.log(TAG, "Client not found. for command: " + key, false);
            }
        }
    }

    /**
     * Removes the client and drops its death link, then picks a new scroll/pause service type from
     * the newest remaining scroll/pause client. Client.binderDied also calls it when a remote
     * process dies.
     */
    @Override
    public void unregister(ISmartFaceClient client) {
        if (mIsCleanedUp.get()) {
            return;
        }
        Logger.log(TAG, "unregister:" + SystemClock.uptimeMillis(), false);
        Logger.log(TAG, "unregister", true);
        long identityToken = clearCallingIdentity();

        synchronized (mLock) {
            Client current = mClientList.remove(client.asBinder());

            if (current != null) {
                current.unlink();
                Logger.log(
                        TAG,
                        "unregister client found. pid " + current.getCallingPid() + " servicetype: "
                                + Integer.toBinaryString(current.getRequestedServiceType())
                                + " AppName: " + current.getAppName(), true);
                // remove drops one occurrence per call, so the loop runs until it returns false
                // and no entry for this client is left.
                while (mLastClient.remove(current))
                    ;
                // If no scroll/pause client remains, serviceType stays 0 and no branch matches.
                // mLastServiceTypeFromClient then keeps its previous value, and that value is sent
                // to the worker again.
                Client last = mLastClient.peekLast();
                int serviceType = 0;
                if (last != null) {
                    serviceType = last.getRequestedServiceType();
                }
                if ((serviceType & 0x10) != 0) {
                    mLastServiceTypeFromClient = 0x10;
                } else if ((serviceType & 0x1) != 0) {
                    mLastServiceTypeFromClient = 0x1;
                } else if ((serviceType & 0x2) != 0) {
                    mLastServiceTypeFromClient = 0x2;
                } else if ((serviceType & 0x20) != 0) {
                    mLastServiceTypeFromClient = 0x20;
                }

                Logger.log(TAG, "send LastServiceTypeFromClient to scroll pause worker: "
                        + mLastServiceTypeFromClient, false);
                if (mScrollPauseWorker != null) {
                    mScrollPauseWorker.setLastServiceTypeFromClient(mLastServiceTypeFromClient);
                }
            } else {
                Logger.log(TAG, "unregister - not an registered client", true);
            }
            // Runs even when the client was unknown, so state is refreshed on every call.
            updateClientStatusLocked();
            if (current != null) {
                // The departing client is told after the redistribution. If its process is gone,
                // the resulting RemoteException is only logged inside notifyRegisterStatus.
                current.notifyRegisterStatus(false);
            }
        }
        restoreCallingIdentity(identityToken);
    }

    public void unregisterAsync(ISmartFaceClient client) {
        if (mIsCleanedUp.get()) {
            return;
        }
        Logger.log(TAG, "unregisterAsync:" + SystemClock.uptimeMillis(), false);
        unregister(client);
    }

    /**
     * compareAndSet lets only the first caller tear down; later calls only log. Teardown releases
     * the wake lock, removes the observer, receiver, cover listener and sensor listener, cleans up
     * the camera and stops the workers. It then stops the listener thread and waits for it.
     */
    public void cleanUp() {
        Log.e(TAG, "SmartFaceService Clean Up.");
        if (mIsCleanedUp.compareAndSet(false, true)) {
            Logger.log(TAG, "SmartFaceService cleaning up.", true);

            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mContext.getContentResolver().unregisterContentObserver(mSmartScreenObserver);
            mContext.unregisterReceiver(mBroadcastReceiver);
            unregisterCoverManager();
            mSensorManager.unregisterListener(mSensorListener);
            mCameraController.cleanUp();

            for (Worker worker : mWorkers) {
                worker.quitSafely();
            }

            // quitSafely lets messages that are already due finish; join then blocks until the
            // thread has exited.
            if (mListenerThread != null) {
                mListenerThread.quitSafely();
                try {
                    mListenerThread.join();
                    mListenerThread = null;
                    mListenerHandler = null;
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            mSmartFaceIndicator.cleanUp();

            Logger.log(TAG, "SmartFaceService clean up done.", true);
        } else {
            Slog.e(TAG, "SmartFaceService already cleaned up!");
        }
    }

    /**
     * Default cover, multi-window and light states are set before loadWorkers and the first
     * onChange. That onChange computes the active type and client status, so the first pass uses
     * these defaults.
     */
    private void initialize() {
        mSensorListener = new SensorListener();
        mMultiWindowEnabled = false;
        mClearCoverOpened = true;
        mFolderCoverOpened = true;
        mLightIntensityEnough = true;
        loadWorkers();
        // Called directly rather than waiting for a settings change, so the initial settings are
        // read synchronously here.
        mSmartScreenObserver.onChange(true);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sec.android.action.NOTIFY_MULTIWINDOW_STATUS");
        filter.addAction("com.samsung.cover.OPEN");
        filter.addAction(Intent.ACTION_USER_SWITCHED);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(Intent.ACTION_DOCK_EVENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Passing mListenerHandler makes onReceive run on the listener thread instead of the main
        // thread.
        mContext.registerReceiver(mBroadcastReceiver, filter, null, mListenerHandler);

        mScover = new Scover();
        // Failures to initialize Scover are swallowed, and registerCoverManager still runs
        // afterwards.
        try {
            mScover.initialize(mContext);
        } catch (IllegalArgumentException e) {
        } catch (SsdkUnsupportedException e) {
        }
        registerCoverManager();
        // Posts a recompute so the cover state just read by registerCoverManager is applied on the
        // listener thread.
        mListenerHandler.sendEmptyMessage(UPDATE_COVER);
    }

    /**
     * Removes any earlier listener first, so repeated calls, such as one per SCREEN_ON, do not
     * stack listeners. It then reads the current cover state immediately; a null state leaves
     * mClearCoverOpened unchanged.
     */
    private void registerCoverManager() {
        unregisterCoverManager();
        mScoverManager = new ScoverManager(mContext);
        if (mScoverManager != null) {
            mCoverStateListener = new ScoverManager.StateListener() {
                @Override
                public void onCoverStateChanged(ScoverState state) {
                    // The flag is written under mLock, but the recompute is deferred to
                    // UPDATE_COVER on the listener thread.
                    synchronized (mLock) {
                        if (state.getSwitchState()) {
                            mClearCoverOpened = true;
                        } else {
                            mClearCoverOpened = false;
                        }

                        Logger.log(TAG, "StateListener mClearCoverOpened: " + mClearCoverOpened,
                                true);
                    }
                    mListenerHandler.sendEmptyMessage(UPDATE_COVER);
                }
            };
            mScoverManager.registerListener(mCoverStateListener);

            ScoverState state = mScoverManager.getCoverState();
            if (state != null) {
                if (state.getSwitchState()) {
                    mClearCoverOpened = true;
                } else {
                    mClearCoverOpened = false;
                }
                Logger.log(TAG, "from registerCoverManager -> mClearCoverOpened: "
                        + mClearCoverOpened, true);
            }
        }
    }

    /**
     * Removes only the listener; the manager object and the last known cover state are kept.
     */
    private void unregisterCoverManager() {
        if (mScoverManager != null) {
            mScoverManager.unregisterListener(mCoverStateListener);
        }
    }

    /**
     * Each action is tested separately, and since an intent has one action, at most one branch
     * acts per broadcast.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log(TAG, "onReceive: " + intent.getAction(), false);
            if ("com.sec.android.action.NOTIFY_MULTIWINDOW_STATUS".equals(intent.getAction())) {
                synchronized (mLock) {
                    // A missing extra counts as multi-window not running.
                    mMultiWindowEnabled = intent.getBooleanExtra(
                            "com.sec.android.extra.MULTIWINDOW_RUNNING", false);
                    updateActiveServiceTypeLocked();
                    updateClientStatusLocked();
                }
            }

            if ("com.samsung.cover.OPEN".equals(intent.getAction())) {
                synchronized (mLock) {
                    // A missing extra counts as closed, which makes the active type 0 until the
                    // cover reports open.
                    mClearCoverOpened = intent.getBooleanExtra("coverOpen", false);
                    Logger.log(TAG, "mClearCoverOpened: " + mClearCoverOpened, true);
                    updateActiveServiceTypeLocked();
                    updateClientStatusLocked();
                }
            }

            // Switching to another user stops this service. A broadcast naming this same user
            // leaves it running.
            if (Intent.ACTION_USER_SWITCHED.equals(intent.getAction())) {
                int nextUserId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE,
                        UserHandle.myUserId());
                Logger.log(TAG, "User switched, myUserId= " + UserHandle.myUserId()
                        + " nextUserId= " + nextUserId, true);
                if (nextUserId != UserHandle.myUserId()) {
                    Log.e(TAG, "User changed. Stop.");
                    Logger.log(TAG, "User changed. Stop.", false);
                    mContext.stopSelf();
                }
            }

            // Acts only while smart scroll is enabled. Docking with face scroll off turns it on
            // and sets mChangedByDock, and undocking turns it off only when docking had turned it
            // on. For example, if face scroll was already on when docking, mChangedByDock becomes
            // false and undocking leaves the setting alone.
            if (Intent.ACTION_DOCK_EVENT.equals(intent.getAction())) {
                int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE,
                        Intent.EXTRA_DOCK_STATE_UNDOCKED);

                if (mScrollEnabled) {
                    // Reread on every dock event, so changes the user makes between events are
                    // taken into account.
                    mFaceScrollState = 1 == Settings.System.getIntForUser(
                            mContentResolver,
                            DB_FACE_SCROLL, 0, UserHandle.USER_CURRENT);

                    if (dockState != Intent.EXTRA_DOCK_STATE_UNDOCKED) {
                        if (!mFaceScrollState) {
                            mChangedByDock = true;
                            Settings.System.putIntForUser(mContentResolver,
                                    DB_FACE_SCROLL,
                                    1,
                                    UserHandle.USER_CURRENT);
                            Toast.makeText(context,
                                    com.android.internal.R.string.smart_face_scroll_enable_on_dock,
                                    Toast.LENGTH_LONG).show();
                        } else
                            mChangedByDock = false;
                    } else if (dockState == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
                        if (mFaceScrollState && mChangedByDock) {
                            Settings.System.putIntForUser(mContentResolver,
                                    DB_FACE_SCROLL,
                                    0,
                                    UserHandle.USER_CURRENT);
                            Toast.makeText(context,
                                    com.android.internal.R.string.smart_face_scroll_disabled_on_undock,
                                    Toast.LENGTH_LONG).show();
                        } else
                            mChangedByDock = false;
                    }
                    Logger.log(TAG, "mChangedByDock: " + mChangedByDock + ", mFaceScrollState: "
                            + mFaceScrollState, true);
                }
            }

            // The folder cover counts as closed only when hardKeyboardHidden changes from not
            // hidden to hidden. It counts as open whenever the keyboard is not hidden, and hidden
            // followed by hidden keeps the old value. State is recomputed only when
            // mFolderCoverOpened actually changes.
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                synchronized (mLock) {
                    boolean oldFolderCoverOpened = mFolderCoverOpened;
                    Configuration config = context.getResources().getConfiguration();
                    boolean newHardKeyboardHidden = config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
                    if (!oldHardKeyboardHidden && newHardKeyboardHidden) {
                        mFolderCoverOpened = false;
                    } else if (!newHardKeyboardHidden) {
                        mFolderCoverOpened = true;
                    }
                    Logger.log(TAG, "mFolderCoverOpened: (" + oldHardKeyboardHidden + ", "
                            + newHardKeyboardHidden + ") -> "
                            + mFolderCoverOpened, true);
                    // Saved on every event so the next event compares against this reading.
                    oldHardKeyboardHidden = newHardKeyboardHidden;

                    if (oldFolderCoverOpened != mFolderCoverOpened) {
                        updateActiveServiceTypeLocked();
                        updateClientStatusLocked();
                    }
                }
            }

            // Restores the cover listener removed at screen off, rereads the cover state, and
            // recomputes everything under mLock.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                synchronized (mLock) {
                    registerCoverManager();
                    updateActiveServiceTypeLocked();
                    updateClientStatusLocked();
                }
            }

            // Only the listener is removed; mClearCoverOpened keeps its last value until the
            // screen comes back on.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                unregisterCoverManager();
            }
        }
    };

    /**
     * Creates at most one worker per feature pair. The scroll/pause worker handles bits 0x1, 0x2,
     * 0x10 and 0x20, and the stay/rotation worker handles 0x4 and 0x8. Both share the indicator,
     * the camera controller and the listener handler.
     */
    private void loadWorkers() {
        if (mHasSmartPause || mHasSmartScroll) {
            ScrollPauseWorker w = new ScrollPauseWorker(mContext, "Scroll/Pause Worker",
                    0x1 | 0x2 | 0x10 | 0x20,
                    mSmartFaceIndicator,
                    mCameraController, mListenerHandler);
            mScrollPauseWorker = w;
            mWorkers.add(w);
        }
        if (mHasSmartStay || mHasSmartRotation) {
            StayRotationWorker w = new StayRotationWorker(mContext, "Stay/Rotation Worker",
                    0x4 | 0x8,
                    mSmartFaceIndicator,
                    mCameraController, mListenerHandler);
            mStayRotationWorker = w;
            mWorkers.add(w);
        }
    }

    /**
     * Rebuilds the mask from zero on every call. For example, with covers open, scroll, pause and
     * stay on and multi-window running, the result is 0x4; with multi-window off it is
     * 0x1|0x2|0x4|0x10|0x20 = 0x37. Clients are not touched here, so callers follow with
     * updateClientStatusLocked.
     */
    private void updateActiveServiceTypeLocked() {
        mActiveServiceType = 0;

        if (mClearCoverOpened && mFolderCoverOpened) {
            if (mScrollEnabled && !mMultiWindowEnabled) {
                mActiveServiceType |= 0x1;
                mActiveServiceType |= 0x10;
                mActiveServiceType |= 0x20;
            }
            if (mPauseEnabled && !mMultiWindowEnabled) {
                mActiveServiceType |= 0x2;
            }
            if (mStayEnabled) {
                mActiveServiceType |= 0x4;
            }
            if (mRotationEnabled) {
                mActiveServiceType |= 0x8;
            }
        }

        for (Worker worker : mWorkers) {
            worker.setActiveServiceType(mActiveServiceType);
        }
        mSmartFaceIndicator.onSettingChanged(mActiveServiceType);
        Logger.log(TAG, "mActiveServiceType: " + Integer.toBinaryString(mActiveServiceType), false);
    }

    /**
     * Rebuilds every worker's client list from scratch, then brings camera, wake lock and light
     * sensor in line with the new counts. A client's effective bits are its requested mask ANDed
     * with the active type and the light mask.
     */
    private void updateClientStatusLocked() {
        int ActiveClients = 0;
        int SmartPauseClients = 0;
        int service_type = 0;
        int service_type_mask = 0xffffffff;

        // Clears only bit 0x2, so in low light pause is withheld while the other services keep
        // running.
        if (!mLightIntensityEnough) {
            service_type_mask = 0xfffffffd; // clear Pause masks
        }
        Logger.log(TAG, "mLightIntensityEnough: " + mLightIntensityEnough + " mLux: " + mLux, false);

        // 1. clean up all worker messages
        // 2. clean up all worker clients
        for (Worker worker : mWorkers) {
            // Workers are emptied first so that each pass reassigns all clients from scratch.
            worker.clearMessages();
            worker.clearClients();
        }

        // 1. update current service type
        // 2. count active clients
        // 3. add clients to worker if possible
        for (IBinder client_key : mClientList.keySet()) {
            Client client = mClientList.get(client_key);
            // Example: a client requesting 0x3 while the active type is 0x37 and light is low
            // gives 0x3 & 0xfffffffd & 0x37 = 0x1. It therefore counts as active and adds 0x1 to
            // service_type.
            if ((client.getRequestedServiceType() & service_type_mask & mActiveServiceType) != 0) {
                ActiveClients++;
                service_type = service_type | (client.getRequestedServiceType()
                        & service_type_mask & mActiveServiceType);
            }
            // Counted from the requested bits alone, ignoring the active type and light. The light
            // sensor therefore stays registered while any client asks for pause, even when low
            // light is masking pause out, which lets recovery be noticed.
            if ((client.getRequestedServiceType() & 0x2) != 0) {
                SmartPauseClients++;
            }

            // A client whose effective bits span both workers is added to both.
            for (Worker worker : mWorkers) {
                if ((worker.getSupportedServiceType() & mActiveServiceType & service_type_mask &
                        client.getRequestedServiceType()) != 0) {
                    worker.addClient(client);
                }
            }
        }

        // update worker clients done
        for (Worker worker : mWorkers) {
            worker.updateClientsDone();
        }

        Logger.log(TAG, "Service Type to Worker: " + Integer.toBinaryString(service_type), false);
        Logger.log(TAG, "Last Active clients:" + mActiveClientNumber + " Current Active clients: "
                + ActiveClients, false);
        Logger.log(TAG, "Last Smart Pause clients: " + mSmartPauseClientNumber
                + " Current Smart Pause clients: " + SmartPauseClients, false);

        // check pause stuff
        if (mSmartPauseClientNumber == 0 && SmartPauseClients > 0) {
            // We have pause clients: register light sensor
            mLux = Float.NaN;
            // The flag is forced true on a fresh registration, so pause is not masked until
            // smoothed readings show low light.
            mLightIntensityEnough = true;
            mSensorManager.registerListener(mSensorListener, mSensor,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    mListenerHandler);
        } else if (mSmartPauseClientNumber > 0 && SmartPauseClients == 0) {
            // Dropped only on the transition to zero pause clients, so one registration covers any
            // number of pause clients.
            mSensorManager.unregisterListener(mSensorListener);
        }

        // open or close capture based on active client number
        if (mActiveClientNumber == 0 && ActiveClients > 0) {
            // Open and/or enable camera
            Logger.log(TAG, "We have active clients. open camera", false);
            // The wake lock is taken before the camera is opened and released after it is closed.
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
                Logger.log(TAG, "mWakeLock.acquire() in FD", true);
            }
            mSmartFaceIndicator.onCameraStatusChanged(true);

            SystemProperties.set("service.camera.sfs.running", "1");
            // The camera gets the combined effective mask of all active clients.
            mCameraController.openCamera(service_type);
        } else if (mActiveClientNumber > 0 && ActiveClients == 0) {
            // Disable and/or close camera
            Logger.log(TAG, "No active clients. close camera", false);
            // Closed only on the transition to zero active clients. While clients stay active, the
            // branch below only updates the camera mode.
            mCameraController.closeCamera();

            SystemProperties.set("service.camera.sfs.running", "0");

            mSmartFaceIndicator.onCameraStatusChanged(false);
            mSmartFaceIndicator.setWakeLock(false);
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
                Logger.log(TAG, "mWakeLock.release() in FD", true);
            }
        } else {
            // we remain active, but maybe service type changes issues change
            // camera mode
            if (ActiveClients > 0)
                mCameraController.updateCameraMode(service_type);
        }
        // Counts are saved only after the transitions above have been decided, because those
        // comparisons need the previous values.
        mActiveClientNumber = ActiveClients;
        mSmartPauseClientNumber = SmartPauseClients;
        // Stops the service only when no client is active and every feature setting is off.
        // Registered clients whose bits are all inactive do not keep it running.
        if (mActiveClientNumber == 0 && !mScrollEnabled && !mPauseEnabled && !mStayEnabled
                && !mRotationEnabled) {
            Log.e(TAG, "Stop self...");
            Logger.log(TAG, "Stop self...", false);
            mContext.stopSelf();
        }
    }

    /**
     * Called by CameraController for each frame. It reads the display rotation every time and
     * passes the same buffer to every worker in list order. It returns false after cleanUp or when
     * every feature setting is off, and true otherwise.
     */
    @Override
    public boolean onPreviewFrame(byte[] data) {
        if (mIsCleanedUp.get()) {
            return false;
        }
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int UI_orientation = wm.getDefaultDisplay().getRotation();
        Slog.e(TAG, "Orientation: " + UI_orientation);
        boolean handled = false;
        if (mScrollEnabled || mPauseEnabled || mStayEnabled || mRotationEnabled) {
            for (Worker worker : mWorkers) {
                Logger.log(TAG,
                        "Calling onPreviewFrame: " + worker + "/" + SystemClock.uptimeMillis(),
                        false);
                worker.onPreviewFrame(data, UI_orientation);
            }
            handled = true;
        } else {
            Logger.log(TAG, "smart face service is disabled.", false);
        }
        return handled;
    }

    /**
     * Retries only while at least one client is active. The flag tells retryCameraAsync whether
     * the error was an open failure.
     */
    @Override
    public void onError(int error) {
        synchronized (mLock) {
            // Try to re-open camera!
            if (mActiveClientNumber != 0) {
                Logger.log(
                        TAG,
                        "Whatever happened to camera service, I will try to re-open camera!"
                                + " I have an active client waiting for my service.", true);
                mCameraController.retryCameraAsync(CameraController.ERROR_OPEN_FAILED == error);
            }
        }
    }

    @Override
    public void onCallbackReset() {
        Logger.log(TAG, "Clear worker messages", false);
        for (Worker worker : mWorkers) {
            worker.clearMessages();
        }
    }

    /**
     * Registered only while pause clients exist, and its events arrive on the listener handler.
     */
    private class SensorListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                // A low-pass filter: new = 0.8 * old + 0.2 * reading. For example, starting at 20
                // lux with readings of 0, the value goes to 16, then 12.8, then 10.24, and then
                // 8.192, which falls below the 10 lux threshold on the fourth reading.
                float alpha = .8f;
                float lux = event.values[0];
                boolean intensity_enough = false;
                // mLux is NaN right after registration: take the first reading as is
                if (mLux != mLux) {
                    mLux = lux;
                } else {
                    mLux = mLux * alpha + (1 - alpha) * lux;
                }

                if (mLux < LOW_LIGHT_THRESHOLD) {
                    intensity_enough = false;
                } else {
                    intensity_enough = true;
                }

                synchronized (mLock) {
                    // Recomputes only when the state flips, so steady readings do not reshuffle
                    // clients.
                    if (intensity_enough != mLightIntensityEnough) {
                        mLightIntensityEnough = intensity_enough;
                        updateClientStatusLocked();
                    }
                }
            }
        }
    }

    /**
     * Without the DUMP permission only a denial line is printed. Otherwise it prints client
     * counts, per-worker dumps, flags, feature flags, clients, camera state and the Logger buffer.
     * The camera method and size lines are fixed text, not read from the camera.
     */
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        Logger.log(TAG, "DUMP SmartFaceService.", false);
        if (mContext.checkCallingOrSelfPermission(android.Manifest.permission.DUMP)
                != PackageManager.PERMISSION_GRANTED) {
            pw.println("Permission Denial: can't dump SmartFaceService from from pid="
                    + Binder.getCallingPid()
                    + ", uid=" + Binder.getCallingUid()
                    + " without permission "
                    + android.Manifest.permission.DUMP);
        } else {

            pw.println("SmartFace service is up and running!");
            pw.println(" # of clients: " + mClientList.size());
            pw.println(" # of active clients: " + mActiveClientNumber);
            pw.println("\n Vision Camera: true");
            pw.println(" Method: qualcomm: intelligent-mode and no-display");
            pw.println(" Size: 320x180");
            pw.println(" Size2: 480x272");

            pw.println("\n # of Workers: " + mWorkers.size());
            Iterator<Worker> iterator = mWorkers.iterator();
            while (iterator.hasNext()) {
                Worker worker = iterator.next();
                pw.println(" (" + worker + ") supports "
                        + Integer.toBinaryString(worker.getSupportedServiceType()));
                worker.dump(pw);
                pw.println("");
            }

            pw.println("SmartFaceService State:");
            pw.println(" mScrollEnabled: " + mScrollEnabled);
            pw.println(" mPauseEnabled: " + mPauseEnabled);
            pw.println(" mStayEnabled: " + mStayEnabled);
            pw.println(" mRotationEnabled: " + mRotationEnabled);
            pw.println(" mMultiWindowEnabled: " + mMultiWindowEnabled);
            pw.println(" mClearCoverOpened: " + mClearCoverOpened);
            pw.println(" mFolderCoverOpened: " + mFolderCoverOpened);
            pw.println(" mChangedByDock: " + mChangedByDock);
            pw.println(" mFaceScrollState: " + mFaceScrollState);
            pw.println(" mLux: " + mLux);
            pw.println(" Indicator type: " + "none");

            pw.println("\nSmartFaceService System Feature:");
            pw.println(" has Smart Stay: " + mHasSmartStay);
            pw.println(" has Smart Rotation: " + mHasSmartRotation);
            pw.println(" has Smart Scroll: " + mHasSmartScroll);
            pw.println(" has Smart Pause: " + mHasSmartPause);

            // Each key is looked up again, and null entries are skipped.
            Iterator<IBinder> mapIterator = mClientList.keySet().iterator();
            while (mapIterator.hasNext()) {
                IBinder client = mapIterator.next();

                Client new_client = mClientList.get(client);
                if (new_client != null)
                    new_client.dump(pw);
            }

            if (mCameraController != null && mCameraController.isOpened()) {
                pw.println("\n Camera is opened");
            } else {
                pw.println("\n Camera is not opened");
            }

            pw.println("\n");

            Logger.dumpLog(pw);
        }
    }

    /**
     * Delivered on mListenerHandler because that handler is passed to ContentObserver; initialize
     * also calls onChange directly.
     */
    private class SmartScreenObserver extends ContentObserver {
        public SmartScreenObserver() {
            super(mListenerHandler);
        }

        /**
         * Rereads every feature setting regardless of which key changed, then updates the active
         * type before redistributing clients so the redistribution sees the new bits.
         */
        @Override
        public void onChange(boolean selfChange) {
            synchronized (mLock) {
                boolean smart_scroll = false;
                boolean smart_pause = false;
                boolean smart_stay = false;
                boolean smart_rotation = false;
                boolean screen_rotation = false;
                boolean mute_pause = false;

                if (mHasSmartScroll) {
                    smart_scroll = 1 == Settings.System.getIntForUser(
                        mContentResolver, DB_SMART_SCROLL, 0, UserHandle.USER_CURRENT);
                    mScrollEnabled = smart_scroll;
                } else {
                    mScrollEnabled = false;
                }

                if (mHasSmartPause) {
                    FloatingFeature feature = FloatingFeature.getInstance();
                    // With this floating feature on, pause needs both the mute-pause setting above
                    // 0 and smart_pause equal to 1. Otherwise smart_pause alone decides.
                    if (feature.getEnableStatus("SEC_FLOATING_FEATURE_SETTINGS_MOTION_CONCEPT_2014")) {
                        mute_pause = Settings.System.getIntForUser(
                            mContentResolver, DB_MUTE_PAUSE, 0, UserHandle.USER_CURRENT) > 0;
                        smart_pause = 1 == Settings.System.getIntForUser(
                            mContentResolver, DB_SMART_PAUSE, 0, UserHandle.USER_CURRENT);
                        mPauseEnabled = smart_pause && mute_pause;
                    } else {
                        smart_pause = 1 == Settings.System.getIntForUser(
                            mContentResolver, DB_SMART_PAUSE, 0, UserHandle.USER_CURRENT);
                        mPauseEnabled = smart_pause;
                    }
                } else {
                    mPauseEnabled = false;
                }

                if (mHasSmartStay) {
                    smart_stay = 1 == Settings.System.getIntForUser(
                        mContentResolver, DB_SMART_SLEEP, 0, UserHandle.USER_CURRENT);
                    mStayEnabled = smart_stay;
                } else {
                    mStayEnabled = false;
                }

                if (mHasSmartRotation) {
                    smart_rotation = 1 == Settings.System.getIntForUser(
                        mContentResolver, DB_SMART_ROTATION, 0, UserHandle.USER_CURRENT);
                    screen_rotation = 1 == Settings.System.getIntForUser(
                        mContentResolver, DB_SCREEN_ROTATION, 0, UserHandle.USER_CURRENT);
                    // Rotation requires both the smart rotation setting and system auto-rotate to
                    // be on; either one off disables it.
                    mRotationEnabled = smart_rotation && screen_rotation;
                } else {
                    mRotationEnabled = false;
                }

                updateActiveServiceTypeLocked();
                Logger.log(TAG, "mScrollEnabled:" + mScrollEnabled
                        + " mPauseEnabled:" + mPauseEnabled
                        + " mStayEnabled:" + mStayEnabled
                        + " mRotationEnabled:" + mRotationEnabled
                        + ", (" + smart_rotation + ","
                        + screen_rotation + ")", true);
                updateClientStatusLocked();
            }
        }
    }

    /**
     * Scans the running processes for the given pid and returns its process name. It returns an
     * empty string if the list is null or the pid is not found, and the last matching entry wins.
     */
    private String getAppName(int pID) {
        String processName = "";
        ActivityManager am = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
        if (l != null) {
            Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();

            while (i.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = i.next();
                if (info.pid == pID) {
                    processName = info.processName;
                }
            }

        }
        return processName;
    }

    /**
     * The only message code the listener handler acts on.
     */
    public static final int UPDATE_COVER = 1;

    /**
     * Synchronized lazy creation. Once an instance exists, the Service passed on later calls is
     * ignored.
     */
    public static synchronized SmartFaceService getInstance(Service serviceContext) {
        if (sInstance == null) {
            sInstance = new SmartFaceService(serviceContext);
        }

        return sInstance;
    }

    /**
     * The scroll/pause service bit most recently chosen from client requests, forwarded to the
     * scroll/pause worker.
     */
    private int mLastServiceTypeFromClient;
    /**
     * Scroll/pause clients in registration order; the last entry decides
     * mLastServiceTypeFromClient on unregister.
     */
    private ArrayDeque<Client> mLastClient;

    /**
     * Wraps one remote client and its requested mask. As a DeathRecipient it unregisters itself
     * when the remote process dies.
     */
    public class Client implements IBinder.DeathRecipient {
        private final static String TAG = "SmartFaceService.Client";
        private ISmartFaceClient mClient = null;
        private ISmartFaceService.Stub mOwner = null;
        private int mRequestServiceType = 0;
        private int mCallingPid;
        private String mAppName;
        private boolean mPaused;

        public Client(ISmartFaceClient client, ISmartFaceService.Stub owner, int service_type,
                int pid,
                String appName) {
            Logger.log(TAG, "New " + TAG + ", service type: "
                    + Integer.toBinaryString(service_type) + " pid: " + pid + " appName: "
                    + appName, true);

            mClient = client;
            mOwner = owner;
            mRequestServiceType = service_type;
            mCallingPid = pid;
            mAppName = appName;
            mPaused = false;

            // If the remote is already dead, linkToDeath throws and the failure is only logged.
            // The Client is still stored by register.
            try {
                mClient.asBinder().linkToDeath(this, 0);
            } catch (RemoteException e) {
                Logger.log(TAG, "linkToDeath failed.", e, false);
            }
        }

        public boolean isPaused() {
            return mPaused;
        }

        /**
         * Sends onInfo with code 1 on register and 2 on unregister, with no data and the requested
         * mask.
         */
        public void notifyRegisterStatus(boolean isRegister) {
            int msg_type = isRegister ? 1 : 2;
            try {
                mClient.onInfo(msg_type, null, mRequestServiceType);
            } catch (RemoteException e) {
                Logger.log(TAG, "notifyRegisterStatus failed.", e, false);
            }
        }

        /**
         * Face data goes out with code 0 only while at least one feature setting is on; otherwise
         * it is dropped and logged.
         */
        public void sendDataToClient(FaceInfo data, int service_type) {
            try {
                if (mPauseEnabled || mScrollEnabled || mStayEnabled || mRotationEnabled)
                    mClient.onInfo(0, data, service_type);
                else
                    Logger.log(TAG, "smart face service is disabled. Ignore FaceInfo.", false);
            } catch (RemoteException e) {
                Logger.log(TAG, "sendDataToClient failed.", e, false);
            }
        }

        /**
         * Accepts only the paused-state key with "true" or "false" and returns true then. Any
         * other key or value is logged and leaves mPaused as it was.
         */
        public boolean setValue(String key, String value) {
            boolean handled = false;
            if ("paused-state".equals(key)) {
                if ("true".equals(value)) {
                    mPaused = true;
                } else if ("false".equals(value)) {
                    mPaused = false;
                } else {
                    Logger.log(TAG, "Wrong Command value from client. Ignore.", false);
                    return handled;
                }
                Logger.log(TAG, "mPaused: " + mPaused, false);
                handled = true;
            } else {
                Logger.log(TAG, "Wrong Command key from client. Ignore.", false);
            }
            return handled;
        }

        /**
         * If linkToDeath had failed, unlinkToDeath throws NoSuchElementException, which is caught
         * and logged.
         */
        public void unlink() {
            try {
                mClient.asBinder().unlinkToDeath(this, 0);
            } catch (NoSuchElementException e) {
                Logger.log(TAG, "unlinkToDeath failed.", e, false);
            }
        }

        public int getRequestedServiceType() {
            return mRequestServiceType;
        }

        public String getAppName() {
            return mAppName;
        }

        public int getCallingPid() {
            return mCallingPid;
        }

        /**
         * Runs when the remote process dies. unregister goes through the same mLock path as a
         * client call, and the catch exists because that method declares RemoteException.
         */
        @Override
        public void binderDied() {
            Logger.log(TAG, TAG + " died", true);
            // Client goes away, so unregister it as well.
            try {
                mOwner.unregister(mClient);
            } catch (RemoteException e) {
            }
        }

        public void dump(PrintWriter pw) {
            pw.println("    [Client (" + mClient.asBinder() + ") ]"
                    + " Pid: " + mCallingPid + " AppName: " + mAppName);
        }
    }

    /**
     * Every call writes to the system log. When addToLogger is true, the line is also kept in a
     * FIFO of at most 10000 entries, oldest dropped first, which dumpLog prints.
     */
    static public class Logger {
        private static final String TAG = "Logger";

        private class LogItem {
            private String mString = null;
            private long mTimeStamp = 0;

            public LogItem(String text, long time) {
                mString = text;
                mTimeStamp = time;
            }
        }

        private static Logger mInstance = null;
        private Queue<LogItem> mQueue = null;
        private static final int DEFAULT_LOGGER_SIZE = 10000;

        private Logger() {
            mQueue = new LinkedList<LogItem>();
            Slog.e(TAG, "New " + TAG + " Instance");
        }

        /**
         * Lazily creates the single shared buffer on first use.
         */
        public static synchronized Logger getInstance() {
            if (mInstance == null) {
                mInstance = new Logger();
            }

            return mInstance;
        }

        /** For log and exceptions */

        public static void log(String tag, String text, Throwable tr, boolean addToLogger) {
            Slog.e(tag, text, tr);
            if (addToLogger) {
                // Failures while storing are swallowed, so logging never throws to the caller.
                try {
                    long time = SystemClock.uptimeMillis();
                    getInstance().addLogInternal(" " + tag + ": " + text, time);
                } catch (Exception e) {
                    // Ignore
                }
            }
        }

        public static void log(String tag, String text, boolean addToLogger) {
            Slog.e(tag, text);
            if (addToLogger) {
                try {
                    long time = SystemClock.uptimeMillis();
                    getInstance().addLogInternal(" " + tag + ": " + text, time);
                } catch (Exception e) {
                    // Ignore
                }
            }
        }

        /**
         * Synchronized on the singleton so that concurrent adds and dumps do not interleave. At
         * the cap the head is removed before adding, so the size stays at 10000.
         */
        private synchronized void addLogInternal(String text, long time) {
            while (mQueue.size() >= DEFAULT_LOGGER_SIZE) {
                mQueue.remove();
            }
            mQueue.add(new LogItem(text, time));
            return;
        }

        public static void dumpLog(PrintWriter pw) {
            getInstance().dumpLogInternal(pw);
        }

        /**
         * Prints the wall-clock time next to the current uptime so that the stored uptime stamps
         * can be related to real time.
         */
        private synchronized void dumpLogInternal(PrintWriter pw) {
            Iterator<LogItem> iter = mQueue.iterator();
            pw.println("Dump of SmartFaceService Activity");
            SimpleDateFormat dataFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
            pw.println(" Time ref. : "
                    + dataFormat.format(new Date(System.currentTimeMillis()))
                    + ":" + SystemClock.uptimeMillis());
            while (iter.hasNext()) {
                LogItem item = iter.next();
                pw.println("\t" + item.mTimeStamp + ":" + item.mString);
            }
            pw.println("--------------------------------------\n");
        }
    }
}
