/*
 * Holds a Bluetooth printer's manufacturer, display name and device address and carries them
 * across Parcels. Two printers are equal only when all three fields match.
 */
package com.telbelia.mpos.printing;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.util.BluetoothUtils;

/**
 * Represents a Bluetooth printer.
 */
public class BluetoothPrinter implements Parcelable, Printer {

    public static final Creator<BluetoothPrinter> CREATOR = new Creator<BluetoothPrinter>() {
        @Override
        public BluetoothPrinter createFromParcel(Parcel in) {
            return new BluetoothPrinter(in);
        }

        @Override
        public BluetoothPrinter[] newArray(int size) {
            return new BluetoothPrinter[size];
        }
    };

    private Manufacturer manufacturer;
    private String name;
    private String address;

    /**
     * Reads in the order writeToParcel writes: manufacturer ordinal, name, address. The ordinal
     * indexes Manufacturer.values(), so both sides need the same enum order; an out-of-range value
     * throws ArrayIndexOutOfBoundsException.
     */
    public BluetoothPrinter(Parcel in) {
        manufacturer = Manufacturer.values()[in.readInt()];
        name = in.readString();
        address = in.readString();
    }

    /**
     * The name comes from BluetoothUtils and the address from the device itself.
     */
    public BluetoothPrinter(Manufacturer manufacturer, BluetoothDevice device) {
        this(manufacturer, BluetoothUtils.getDeviceName(device), device.getAddress());
    }

    public BluetoothPrinter(Manufacturer manufacturer, String name, String address) {
        this.manufacturer = manufacturer;
        this.name = name;
        this.address = address;
    }

    @Override
    public Manufacturer getManufacturer() {
        return manufacturer;
    }

    @Override
    public String getAddress() {
        return address;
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
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(manufacturer.ordinal());
        dest.writeString(name);
        dest.writeString(address);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Manufacturer is compared by identity, which suits enum constants; name and address by
     * String.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BluetoothPrinter)) return false;

        BluetoothPrinter printer = (BluetoothPrinter) o;

        if (manufacturer != printer.manufacturer) return false;
        if (!name.equals(printer.name)) return false;
        if (!address.equals(printer.address)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return address.hashCode() + name.hashCode() * 31 + manufacturer.ordinal();
    }

    @Override
    public String toString() {
        return "Printer{" +
                "manufacturer=" + manufacturer +
                ", name=" + name +
                ", address=" + address +
                '}';
    }
}
