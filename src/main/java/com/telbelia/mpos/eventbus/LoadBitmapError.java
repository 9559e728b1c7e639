/*
 * Parcelable event holding one error message, written to and read from a Parcel as a single
 * string.
 */
package com.telbelia.mpos.eventbus;

import android.os.Parcel;
import android.os.Parcelable;

public class LoadBitmapError implements Parcelable {

    public static final Parcelable.Creator<LoadBitmapError> CREATOR = new Parcelable.Creator<LoadBitmapError>() {

        @Override
        public LoadBitmapError createFromParcel(Parcel source) {
            return new LoadBitmapError(source);
        }

        @Override
        public LoadBitmapError[] newArray(int size) {
            return new LoadBitmapError[size];
        }
    };
    /**
     * May be null, because Parcel.writeString and readString carry a null string through
     * unchanged.
     */
    public final String message;

    public LoadBitmapError(String message) {
        this.message = message;
    }

    private LoadBitmapError(Parcel source) {
        // Reads the one string that writeToParcel writes.
        message = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
    }

    @Override
    public String toString() {
        return "LoadBitmapError{" +
                "message='" + message + '\'' +
                '}';
    }
}
