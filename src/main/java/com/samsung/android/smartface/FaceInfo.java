/*
 * A plain result holder filled by the workers for one frame and sent to clients over Binder. The
 * Parcel constructor reads the five ints in the same order writeToParcel writes them, so any new
 * field must be added at the same place in both.
 */
package com.samsung.android.smartface;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One frame's result as the workers fill it: each client reads the fields of the types it gets.
 */
public class FaceInfo implements Parcelable {
    public int needToStay;
    public int needToRotate;
    public int horizontalMovement;
    public int verticalMovement;
    public int needToPause;

    public FaceInfo() {
    }

    /**
     * Only reachable through CREATOR; reading in any other order would shift every value into the
     * wrong field.
     */
    private FaceInfo(Parcel in) {
        needToStay = in.readInt();
        needToRotate = in.readInt();
        horizontalMovement = in.readInt();
        verticalMovement = in.readInt();
        needToPause = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(needToStay);
        out.writeInt(needToRotate);
        out.writeInt(horizontalMovement);
        out.writeInt(verticalMovement);
        out.writeInt(needToPause);
    }

    public static final Parcelable.Creator<FaceInfo> CREATOR = new Parcelable.Creator<FaceInfo>() {
        @Override
        public FaceInfo createFromParcel(Parcel in) {
            return new FaceInfo(in);
        }

        @Override
        public FaceInfo[] newArray(int size) {
            return new FaceInfo[size];
        }
    };
}
