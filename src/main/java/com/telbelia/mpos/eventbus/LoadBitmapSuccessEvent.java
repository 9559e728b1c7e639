/*
 * Carries the Uri of a saved bitmap as a parcelable event. The Parcel constructor reads back what
 * writeToParcel writes, in the same order: the parent's source id first, then the Uri. Changing
 * one side means changing the other.
 */
package com.telbelia.mpos.eventbus;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A bitmap was loaded and saved; uri points at the saved file.
 */
public class LoadBitmapSuccessEvent extends TaskEvent {

    public static final Parcelable.Creator<LoadBitmapSuccessEvent> CREATOR = new Parcelable.Creator<LoadBitmapSuccessEvent>() {
        @Override
        public LoadBitmapSuccessEvent createFromParcel(Parcel source) {
            return new LoadBitmapSuccessEvent(source);
        }

        @Override
        public LoadBitmapSuccessEvent[] newArray(int size) {
            return new LoadBitmapSuccessEvent[size];
        }
    };
    public final Uri uri;

    public LoadBitmapSuccessEvent(Object source, Uri uri) {
        super(source);
        // The Uri is stored as given, without any check, so it may be null.
        this.uri = uri;
    }

    private LoadBitmapSuccessEvent(Parcel source) {
        super(source);
        // Uses Uri's class loader so the concrete Uri subclass written by writeParcelable can be
        // rebuilt; a null written there comes back as null.
        uri = source.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(uri, flags);
    }

    @Override
    public String toString() {
        return "LoadBitmapSuccessEvent{" +
                "uri=" + uri +
                '}';
    }
}
