package com.samsung.android.smartface;

import com.samsung.android.smartface.FaceInfo;

oneway interface ISmartFaceClient {
    void onInfo(int msgType, in FaceInfo data, int serviceType);
}
