/*
 * Describes a payment device reached over the local network, adding address, port, service name,
 * terminal id and serial number to the DeviceInfo name and type. The public constructor always
 * sets the type to LAN_MDNS, while the private Parcel constructor, reached only through CREATOR,
 * restores whatever type was parcelled. Equality and hashing first defer to DeviceInfo, then
 * compare every local field, treating two nulls as equal.
 */
package com.telbelia.sdk.mpos.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.sdk.mpos.XPayExternalDevice;

public class LanDeviceInfo extends DeviceInfo {

    public static final Parcelable.Creator<LanDeviceInfo> CREATOR = new Parcelable.Creator<LanDeviceInfo>() {
        @Override
        public LanDeviceInfo createFromParcel(Parcel in) {
            return new LanDeviceInfo(in);
        }

        @Override
        public LanDeviceInfo[] newArray(int size) {
            return new LanDeviceInfo[size];
        }
    };

    private final String address;
    private final int port;
    private final String serviceName;
    private final String tid;
    private final String serialNumber;

    /**
     * Reads the base fields first, then the five local fields in exactly the order writeToParcel
     * writes them. Changing either order corrupts every later field.
     */
    private LanDeviceInfo(Parcel in) {
        super(in);
        address = in.readString();
        port = in.readInt();
        serviceName = in.readString();
        tid = in.readString();
        serialNumber = in.readString();
    }

    /**
     * None of the local values are validated, so the strings may be null and the port may be any
     * int.
     */
    public LanDeviceInfo(String externalDeviceName, String address, int port,
                         String serviceName, String tid, String sn) {
        super(externalDeviceName, XPayExternalDevice.LAN_MDNS);
        this.address = address;
        this.port = port;
        this.serviceName = serviceName;
        this.tid = tid;
        this.serialNumber = sn;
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

        LanDeviceInfo that = (LanDeviceInfo) o;

        if (port != that.port) return false;
        // Each nullable field uses the same pattern: equal when both are null, otherwise compared
        // with String.equals.
        if (address != null ? !address.equals(that.address) : that.address != null) return false;
        if (serviceName != null ? !serviceName.equals(that.serviceName) : that.serviceName != null)
            return false;
        if (tid != null ? !tid.equals(that.tid) : that.tid != null) return false;
        return serialNumber != null ? serialNumber.equals(that.serialNumber) : that.serialNumber == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + port;
        result = 31 * result + (serviceName != null ? serviceName.hashCode() : 0);
        result = 31 * result + (tid != null ? tid.hashCode() : 0);
        // Nulls hash as 0 to match the null-tolerant equals above, so equal objects get equal
        // hashes.
        result = 31 * result + (serialNumber != null ? serialNumber.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The base name and device type are left out of this text.
        return "XPayLanDevice{" +
                "address='" + address + '\'' +
                ", port=" + port +
                ", serviceName='" + serviceName + '\'' +
                ", tid='" + tid + '\'' +
                ", sn='" + serialNumber + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(address);
        out.writeInt(port);
        out.writeString(serviceName);
        out.writeString(tid);
        out.writeString(serialNumber);
    }
}
