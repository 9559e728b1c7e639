/*
 * A single shared Printer for the built-in Sunmi V1 printer. Its name and address are both the
 * manufacturer's string, which is the key the printer settings list matches. Parcelling writes
 * nothing, and createFromParcel returns INSTANCE, so unparcelling keeps the one shared instance.
 */
package com.telbelia.mpos.printing;

import android.os.Parcel;

class StubSunmiPrinter implements Printer {

    static final StubSunmiPrinter INSTANCE = new StubSunmiPrinter();

    private StubSunmiPrinter() {
    }

    @Override
    public Manufacturer getManufacturer() {
        return Manufacturer.SUNMI_V1;
    }

    @Override
    public String getAddress() {
        return getManufacturer().toString();
    }

    @Override
    public boolean isBluetooth() {
        return false;
    }

    @Override
    public boolean requiresPermission() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getName() {
        return getManufacturer().toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    // Parcelable
    public static final Creator<StubSunmiPrinter> CREATOR = new Creator<StubSunmiPrinter>() {
        @Override
        public StubSunmiPrinter createFromParcel(Parcel in) {
            return INSTANCE;
        }

        @Override
        public StubSunmiPrinter[] newArray(int size) {
            return new StubSunmiPrinter[size];
        }
    };
}
