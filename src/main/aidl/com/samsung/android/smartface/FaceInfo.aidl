package com.samsung.android.smartface;

parcelable FaceInfo;
