package com.samsung.android.smartface;

import com.samsung.android.smartface.ISmartFaceClient;

interface ISmartFaceService {
    int getSupportedServices();
    boolean register(ISmartFaceClient client, int serviceType);
    oneway void registerAsync(ISmartFaceClient client, int serviceType);
    void setValue(ISmartFaceClient client, String key, String value);
    void unregister(ISmartFaceClient client);
    oneway void unregisterAsync(ISmartFaceClient client);
}
