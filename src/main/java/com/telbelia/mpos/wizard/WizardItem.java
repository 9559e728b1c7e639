/*
 * Name and value pair that can be written to a Parcel; toString returns only the name, so any text
 * rendered from the item shows the name.
 */
package com.telbelia.mpos.wizard;

import android.os.Parcel;
import android.os.Parcelable;

class WizardItem implements Parcelable {

    private final String name;
    private final String value;

    public WizardItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match createFromParcel, which reads name and then value through
        // left-to-right argument evaluation.
        dest.writeString(name);
        dest.writeString(value);
    }

    public static final Creator<WizardItem> CREATOR = new Creator<WizardItem>() {
        @Override
        public WizardItem createFromParcel(Parcel source) {
            return new WizardItem(source.readString(), source.readString());
        }

        @Override
        public WizardItem[] newArray(int size) {
            return new WizardItem[size];
        }
    };
}
