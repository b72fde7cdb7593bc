// Stand-in for the cover SDK's entry point: the stand-in cover needs nothing set up.
package com.samsung.android.sdk.cover;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Scover {
    /**
     * Empty here, so it never throws, unlike the cover SDK's initialize, which throws
     * SsdkUnsupportedException on a device that doesn't support the cover package.
     */
    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
