package com.telbelia.mpos.kooperativa.params;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Whatever writeToParcel writes, the Parcel constructor must read back in exactly the same order
 * and types.
 */
public class SyncParams implements Parcelable {

    public SyncParams() {
    }

    public SyncParams(Long knzCmrNumber, String organisationId, String resourceId, String userId, String currency) {
    }

    protected SyncParams(Parcel in) {
    }

    /**
     * Android rebuilds instances through this public static field, which must be named CREATOR.
     */
    public static final Creator<SyncParams> CREATOR = new Creator<SyncParams>() {
        @Override
        public SyncParams createFromParcel(Parcel source) {
            return new SyncParams(source);
        }

        @Override
        public SyncParams[] newArray(int size) {
            return new SyncParams[size];
        }
    };

    public String getReference() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
