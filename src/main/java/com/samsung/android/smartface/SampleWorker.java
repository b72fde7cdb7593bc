/*
 * Test worker that ignores the frame content and answers every frame with a FaceInfo whose
 * horizontal and vertical movement both equal a counter.
 */
package com.samsung.android.smartface;

import android.content.Context;
import android.os.Handler;

public class SampleWorker extends Worker {

    private int mValue = 0;

    public SampleWorker(Context context, String name, int service_type, SmartFaceIndicator indicator, CameraController controller, Handler listenerhandler) {
        super(context, name, service_type, indicator, controller, listenerhandler);
    }

    @Override
    protected Response Process(PreviewData data) {
        FaceInfo ret = new FaceInfo();

        ret.horizontalMovement = mValue;
        ret.verticalMovement = mValue;
        // The counter starts at 0, so the first frame reports 0 for both movements, the second 1,
        // and so on. Worker calls Process on its own handler thread.
        mValue++;

        return new Response(ret, getSupportedServiceType());
    }

    @Override
    protected void cleanUp() {

    }


}
