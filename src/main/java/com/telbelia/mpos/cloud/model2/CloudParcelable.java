package com.telbelia.mpos.cloud.model2;

import android.os.Parcelable;

/**
 * Parcelable for cloud model classes, with a Creator typed to the implementing class.
 */
public interface CloudParcelable extends Parcelable {
    /**
     * Typed {@link android.os.Parcelable.Creator} for implementing classes.
     *
     * @param <T> the class type the parcelable implementation is declaring the Creator for.
     */
    interface CloudParcelableCreator<T> extends Creator<T> {
    }
}
