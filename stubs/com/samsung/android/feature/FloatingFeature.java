// Stand-in for the device's build-time feature flags: each is read as the boolean system property
// of the same name.
package com.samsung.android.feature;

import android.os.SystemProperties;

public class FloatingFeature {
    private static final FloatingFeature sInstance = new FloatingFeature();

    public static FloatingFeature getInstance() {
        return sInstance;
    }

    public boolean getEnableStatus(String tag) {
        return SystemProperties.getBoolean(tag, false);
    }
}
