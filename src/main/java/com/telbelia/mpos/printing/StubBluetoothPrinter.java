/*
 * Wraps a BluetoothDevice as a Printer before any manufacturer is known; getManufacturer throws,
 * so a caller must pair it with a Manufacturer to get a usable printer. Name and address come from
 * the device, equality and hash follow the device, and parcelling writes only the device.
 */
package com.telbelia.mpos.printing;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.util.BluetoothUtils;

class StubBluetoothPrinter implements Printer, Parcelable {

    private BluetoothDevice device;

    StubBluetoothPrinter(BluetoothDevice device) {
        this.device = device;
    }

    private StubBluetoothPrinter(Parcel in) {
        // Reads the device in the same single field that writeToParcel writes, using
        // BluetoothDevice's class loader.
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
    }

    @Override
    public Manufacturer getManufacturer() {
        throw new UnsupportedOperationException("StubBluetoothPrinter does not have any manufacturer!");
    }

    /**
     * Returns the MAC address while getName() returns the display name. The settings list
     * stores getAddress() and shows getName().
     */
    @Override
    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public boolean isBluetooth() {
        return true;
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
        return BluetoothUtils.getDeviceName(device);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StubBluetoothPrinter)) {
            return false;
        }

        StubBluetoothPrinter that = (StubBluetoothPrinter) o;

        // Two stubs are equal when their devices are equal, so a set of printers holds one entry
        // per device.
        return device.equals(that.device);
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    //PARCELABLE METHODS
    public static final Creator<StubBluetoothPrinter> CREATOR = new Creator<StubBluetoothPrinter>() {
        @Override
        public StubBluetoothPrinter createFromParcel(Parcel in) {
            return new StubBluetoothPrinter(in);
        }

        @Override
        public StubBluetoothPrinter[] newArray(int size) {
            return new StubBluetoothPrinter[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
    }

    @Override
    public String toString() {
        return "StubBluetoothPrinter{" +
                "device=" + device +
                '}';
    }
}
