package com.telbelia.mpos.eventbus;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result or progress of a background task. sourceId identifies the object that sent it (the task
 * or the fragment) by its identity hash; it survives parcelling, the source itself does not.
 */
public abstract class TaskEvent implements Parcelable {

    protected final int sourceId;

    protected TaskEvent(Object source) {
        sourceId = System.identityHashCode(source);
    }

    protected TaskEvent(Parcel source) {
        sourceId = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sourceId);
    }
}
