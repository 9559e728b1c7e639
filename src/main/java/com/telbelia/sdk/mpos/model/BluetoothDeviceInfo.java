/*
 * Describes a Bluetooth payment device found by the platform, capturing its hardware address and
 * bond state at construction and carrying them across processes as a Parcelable. It extends
 * DeviceInfo, which holds the name and external device type. Every parcel, equality and hash step
 * first delegates to the base class before adding the address and paired flag.
 */
package com.telbelia.sdk.mpos.model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.sdk.mpos.XPayExternalDevice;

public class BluetoothDeviceInfo extends DeviceInfo {

    public static final Parcelable.Creator<BluetoothDeviceInfo> CREATOR = new Parcelable.Creator<BluetoothDeviceInfo>() {
        @Override
        public BluetoothDeviceInfo createFromParcel(Parcel in) {
            return new BluetoothDeviceInfo(in);
        }

        @Override
        public BluetoothDeviceInfo[] newArray(int size) {
            return new BluetoothDeviceInfo[size];
        }
    };

    private final String address;
    private final boolean paired;

    public BluetoothDeviceInfo(BluetoothDevice device, XPayExternalDevice externalDevice) {
        super(device.getName(), externalDevice);
        // The base constructor has already run by this point, since Java requires it first, but
        // throwing here still stops the object from being returned for the three listed device
        // types.
        if (externalDevice == XPayExternalDevice.LAN ||
                externalDevice == XPayExternalDevice.LAN_MDNS ||
                externalDevice == XPayExternalDevice.MP_CASTLES)
            throw new IllegalArgumentException("Bad external device type: XPayExternalDevice." + externalDevice.name());
        address = device.getAddress();
        // The bond state is read once, so pairing changes made on the device later are not
        // reflected in this object.
        paired = device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    protected BluetoothDeviceInfo(Parcel in) {
        super(in);
        address = in.readString();
        // Reads in the same order writeToParcel writes: base fields first, then the address, then
        // the paired byte.
        paired = in.readByte() != 0;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        BluetoothDeviceInfo that = (BluetoothDeviceInfo) o;

        return paired == that.paired && address.equals(that.address);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + address.hashCode();
        result = 31 * result + (paired ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BluetoothDevice{" +
                ", address='" + address + '\'' +
                ", statusPaired=" + paired +
                '}';
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(address);
        // This order must mirror the Parcel constructor above, or every field read back after the
        // first mismatch is wrong.
        out.writeByte((byte) (paired ? 1 : 0));
    }
}
