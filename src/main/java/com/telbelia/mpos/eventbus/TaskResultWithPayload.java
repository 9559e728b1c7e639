/*
 * Task event carrying an enabled flag and an optional Parcelable payload of any class. The payload
 * type is not fixed, so writeToParcel records the payload's class name before the payload itself.
 * The parcel constructor then loads that class by name to get a class loader and reads the payload
 * back with it.
 */
package com.telbelia.mpos.eventbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.sdk.mpos.util.Log2;

public class TaskResultWithPayload extends TaskEvent {

    private static final String tag = Log2.shortTagOf(TaskResultWithPayload.class);
    public final boolean enabled;
    public final Parcelable payload;

    protected TaskResultWithPayload(Parcel source) {
        super(source);
        enabled = source.readByte() != 0;
        // A zero marker byte means no payload was written, so no further data is read.
        if (source.readByte() != 0) {
            String parcelableClassName = source.readString();
            Parcelable p = null;
            try {
                // If the class cannot be found, the error is logged and payload stays null; the
                // finally block assigns the final field on both paths.
                p = source.readParcelable(Class.forName(parcelableClassName).getClassLoader());
            } catch (ClassNotFoundException e) {
                Log2.error(tag, "Cannot initialize parcelable from Parcel. Class of Parcelable=" + parcelableClassName, e);
            } finally {
                payload = p;
            }
        } else {
            payload = null;
        }
    }

    public TaskResultWithPayload(Object source, boolean enabled, Parcelable payload) {
        super(source);
        this.enabled = enabled;
        this.payload = payload;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(enabled ? (byte) 1 : (byte) 0);
        // After the parent's fields come the enabled byte and the presence byte, then the class
        // name and payload only when a payload exists; the parcel constructor reads them in that
        // same order.
        dest.writeByte(payload == null ? (byte) 0 : (byte) 1);
        if (payload != null) {
            dest.writeString(payload.getClass().getName());
            // Passes the incoming flags on to the payload.
            dest.writeParcelable(payload, flags);
        }
    }

    public static final Parcelable.Creator<TaskResultWithPayload> CREATOR = new Parcelable.Creator<TaskResultWithPayload>() {
        @Override
        public TaskResultWithPayload createFromParcel(Parcel source) {
            return new TaskResultWithPayload(source);
        }

        @Override
        public TaskResultWithPayload[] newArray(int size) {
            return new TaskResultWithPayload[size];
        }
    };
}
