/*
 * Represents the Google Cloud Print target as a Printer with no fields, so all instances are
 * interchangeable and equal.
 */
package com.telbelia.mpos.printing;

import android.os.Parcel;
import android.os.Parcelable;

class GoogleCloudPrinter implements Parcelable, Printer {

    /**
     * writeToParcel writes nothing, so reading creates a new instance without consuming any Parcel
     * data.
     */
    public static final Creator<GoogleCloudPrinter> CREATOR = new Creator<GoogleCloudPrinter>() {
        @Override
        public GoogleCloudPrinter createFromParcel(Parcel in) {
            return new GoogleCloudPrinter();
        }

        @Override
        public GoogleCloudPrinter[] newArray(int size) {
            return new GoogleCloudPrinter[size];
        }
    };

    public GoogleCloudPrinter() {
    }

    @Override
    public Manufacturer getManufacturer() {
        return Manufacturer.GOOGLE_CLOUD_PRINT;
    }

    @Override
    public String getAddress() {
        return Manufacturer.GOOGLE_CLOUD_PRINT.toString();
    }

    @Override
    public boolean isBluetooth() {
        return false;
    }

    @Override
    public boolean requiresPermission() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    public String getName() {
        return Manufacturer.GOOGLE_CLOUD_PRINT.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GoogleCloudPrinter)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return Manufacturer.GOOGLE_CLOUD_PRINT.toString().hashCode();
    }

    @Override
    public String toString() {
        return "GoogleCloudPrinter";
    }
}
