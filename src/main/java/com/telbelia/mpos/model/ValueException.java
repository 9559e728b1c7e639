/*
 * Checked exception carrying a string resource id and format arguments that can cross a Parcel.
 * Only the id and the arguments are parcelled, written as id, array length, then the strings, and
 * the Parcel constructor reads them back in that order.
 */
package com.telbelia.mpos.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ValueException extends Exception implements Parcelable {

    public final int errorTextId;
    private final String[] arguments;

    public ValueException(int errorTextId, String... arguments) {
        this.errorTextId = errorTextId;
        this.arguments = arguments;
    }

    protected ValueException(Parcel in) {
        errorTextId = in.readInt();
        // The array must be sized from the written length before readStringArray fills it;
        // arguments must be non-null when writing, which varargs called with no values satisfies
        // as an empty array.
        arguments = new String[in.readInt()];
        in.readStringArray(arguments);
    }

    public Object[] getArguments() {
        return arguments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorTextId);
        dest.writeInt(arguments.length);
        dest.writeStringArray(arguments);
    }

    public static final Creator<ValueException> CREATOR = new Creator<ValueException>() {
        @Override
        public ValueException createFromParcel(Parcel in) {
            return new ValueException(in);
        }

        @Override
        public ValueException[] newArray(int size) {
            return new ValueException[size];
        }
    };
}
