/*
 * Describes the Android printing framework target as a Printer with no fields of its own, so every
 * instance is interchangeable.
 */
package com.telbelia.mpos.printing;

import android.os.Parcel;
import android.os.Parcelable;

class AndroidPrintingPrinter implements Parcelable, Printer {

    /**
     * writeToParcel writes nothing, so reading ignores the Parcel's data and just builds a fresh
     * instance; both sides stay in step by touching no data.
     */
    public static final Creator<AndroidPrintingPrinter> CREATOR = new Creator<AndroidPrintingPrinter>() {
        @Override
        public AndroidPrintingPrinter createFromParcel(Parcel in) {
            return new AndroidPrintingPrinter();
        }

        @Override
        public AndroidPrintingPrinter[] newArray(int size) {
            return new AndroidPrintingPrinter[size];
        }
    };

    public AndroidPrintingPrinter() {
    }

    @Override
    public Manufacturer getManufacturer() {
        return Manufacturer.ANDROID_PRINTING_FRAMEWORK;
    }

    @Override
    public String getAddress() {
        return Manufacturer.ANDROID_PRINTING_FRAMEWORK.toString();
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
        return Manufacturer.ANDROID_PRINTING_FRAMEWORK.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AndroidPrintingPrinter)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return Manufacturer.ANDROID_PRINTING_FRAMEWORK.toString().hashCode();
    }

    @Override
    public String toString() {
        return "AndroidPrintingFramework";
    }
}
