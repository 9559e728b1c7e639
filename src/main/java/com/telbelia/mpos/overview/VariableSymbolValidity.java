/*
 * Holds a validity outcome and its message, and can be written to and rebuilt from a Parcel. The
 * Parcel stores the enum's ordinal followed by the message as a plain String, so any text styling
 * is lost. A null message round-trips as null.
 */
package com.telbelia.mpos.overview;

import android.os.Parcel;
import android.os.Parcelable;

final class VariableSymbolValidity implements Parcelable {

    enum VariableSymbolValidityEnum {VALID, WRONG_FORMAT, SYMBOLS_MISHMASH}

    final VariableSymbolValidityEnum validity;
    final CharSequence message;

    VariableSymbolValidity(VariableSymbolValidityEnum validity, CharSequence message) {
        this.validity = validity;
        this.message = message;
    }

    private VariableSymbolValidity(Parcel in) {
        int tmpValidity = in.readInt();
        // Reads the ordinal back as an index into values(), so the read order and the enum's
        // constant order must match what was written.
        this.validity = VariableSymbolValidityEnum.values()[tmpValidity];
        this.message = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.validity.ordinal());
        // A CharSequence message is flattened to a String, and null is kept as null.
        dest.writeString(this.message == null ? null : this.message.toString());
    }

    public int describeContents() {
        return 0;
    }

    public static final Creator<VariableSymbolValidity> CREATOR = new Creator<VariableSymbolValidity>() {
        public VariableSymbolValidity createFromParcel(Parcel source) {
            return new VariableSymbolValidity(source);
        }

        public VariableSymbolValidity[] newArray(int size) {
            return new VariableSymbolValidity[size];
        }
    };
}
