/*
 * An Android Service that publishes a single SmartFaceService in the system ServiceManager under
 * "samsung.smartfaceservice". The publishing happens in onStartCommand, and only when nothing is
 * registered under that name yet. onBind hands out the instance this service created. onDestroy
 * cleans that instance up and then ends the whole process.
 */
package com.samsung.android.smartface;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

public class SmartFaceServiceStarter extends Service {
    private static final String TAG = SmartFaceServiceStarter.class.getSimpleName();
    // create an instance of SmartFaceService
    private SmartFaceService mService;

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Log.e(TAG, "onStartCommand");

            // The lookup makes repeated start commands create and register only one instance. When
            // a service is already registered, mService is not set here, so it stays null unless
            // an earlier call set it.
            if (ServiceManager
                    .getService("samsung.smartfaceservice") == null) {
                Log.e(TAG, "Starting SmartFaceService.");
                mService = SmartFaceService.getInstance(this);
                ServiceManager.addService("samsung.smartfaceservice", mService);
            } else {
                Log.e(TAG, "SmartFaceService already exist.");
            }
            // returns START_STICKY by default, no need to override
            return super.onStartCommand(intent, flags, startId);
        } finally {
            Log.e(TAG, "onStartCommand done");
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // cleanUp runs only if this service instance created the SmartFaceService.
        if (mService != null) {
            mService.cleanUp();
        }
        super.onDestroy();
        Log.e(TAG, "Killing process.");
        // The process ends right after cleanup, so nothing else in it runs after onDestroy.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // return the SmartFaceService instance to the caller.
    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
        // Can return null if this service never registered an instance itself.
        return mService;
    }
}
