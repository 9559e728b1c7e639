/*
 * Carries the outcome of a delete task as a parcelable event. The Parcel constructor reads back
 * exactly what writeToParcel writes, in the same order: the parent's source id first, then one
 * success byte. The two must change together.
 */
package com.telbelia.mpos.eventbus;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * End of a delete task; success is false when not every item was deleted.
 */
public class DeleteResultEvent extends TaskEvent {

    public static final Parcelable.Creator<DeleteResultEvent> CREATOR = new Parcelable.Creator<DeleteResultEvent>() {
        @Override
        public DeleteResultEvent createFromParcel(Parcel source) {
            return new DeleteResultEvent(source);
        }

        @Override
        public DeleteResultEvent[] newArray(int size) {
            return new DeleteResultEvent[size];
        }
    };
    public final boolean success;

    public DeleteResultEvent(Object source, Boolean success) {
        super(source);
        // A null success counts as false, so new DeleteResultEvent(task, null) reports a failed
        // delete.
        this.success = success != null && success;
    }

    private DeleteResultEvent(Parcel source) {
        super(source);
        // Any non-zero byte reads as true; writeToParcel only ever writes 1 or 0.
        success = source.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(success ? (byte) 1 : (byte) 0);
    }

    @Override
    public String toString() {
        return "DeleteResultEvent{" +
                "success=" + success +
                '}';
    }
}
