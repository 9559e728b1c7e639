/*
 * ApiException that is never busy and can be parceled, so it can ride on a dialog button and come
 * back to ApiRequestActivity.
 */
package com.telbelia.mpos.api.url;

import android.os.Parcel;
import android.os.Parcelable;

public class ImpossibleToProcessApiTransaction extends ApiException implements Parcelable {

    ImpossibleToProcessApiTransaction(String message) {
        super(message, false);
    }

    /**
     * Reads only the message, matching writeToParcel; the stack trace is not carried across the
     * parcel.
     */
    private ImpossibleToProcessApiTransaction(Parcel parcel) {
        super(parcel.readString(), false);
    }

    public static final Parcelable.Creator<ImpossibleToProcessApiTransaction> CREATOR = new Parcelable.Creator<ImpossibleToProcessApiTransaction>() {
        public ImpossibleToProcessApiTransaction createFromParcel(Parcel in) {
            return new ImpossibleToProcessApiTransaction(in);
        }

        @Override
        public ImpossibleToProcessApiTransaction[] newArray(int size) {
            return new ImpossibleToProcessApiTransaction[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getMessage());
    }
}
