/*
 * Base Parcelable description of an external payment device, holding a display name and the device
 * type enum. Subclasses add their own fields by calling the protected Parcel constructor and
 * writeToParcel first, so the name and type always lead the parcel. getAddress returns null here
 * and is overridden by subclasses that have an address.
 */
package com.telbelia.sdk.mpos.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.sdk.mpos.XPayExternalDevice;

public class DeviceInfo implements Parcelable {

    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    private final String externalDeviceName;
    private final XPayExternalDevice externalDevice;

    protected DeviceInfo(Parcel in) {
        externalDeviceName = in.readString();
        int orderExternalDevice = in.readInt();
        // The enum travels as its ordinal, with -1 standing for null, so reading works only while
        // XPayExternalDevice keeps the same declaration order on both sides.
        externalDevice = orderExternalDevice == -1 ? null : XPayExternalDevice.values()[orderExternalDevice];
    }

    DeviceInfo(String externalDeviceName, XPayExternalDevice externalDevice) {
        // A null name becomes "", which lets equals and hashCode call methods on the name without
        // a null check.
        this.externalDeviceName = externalDeviceName == null ? "" : externalDeviceName;
        this.externalDevice = externalDevice;
    }

    public String getAddress() {
        return null;
    }

    public String getExternalDeviceName() {
        return externalDeviceName;
    }

    public XPayExternalDevice getExternalDevice() {
        return externalDevice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceInfo device = (DeviceInfo) o;

        // Enum values are compared by identity, which also treats two null types as equal.
        return externalDeviceName.equals(device.externalDeviceName) && externalDevice == device.externalDevice;
    }

    @Override
    public int hashCode() {
        int result = externalDeviceName.hashCode();
        result = 31 * result + (externalDevice == null ? 0 : externalDevice.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "Device{" +
                "externalDeviceName='" + externalDeviceName + '\'' +
                ", externalDevice=" + externalDevice +
                '}';
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(externalDeviceName);
        out.writeInt(externalDevice == null ? -1 : externalDevice.ordinal());
    }
}
