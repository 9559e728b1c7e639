/*
 * Carries the device kind, name and address needed to activate a terminal, and lets them pass
 * through a Parcel. writeToParcel writes the device as its enum name, then the name and address,
 * and the Parcel constructor, reached through CREATOR, reads them in that same order.
 */
package com.telbelia.mpos.settings.cards.activation;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.sdk.mpos.XPayExternalDevice;

/**
 * The terminal to activate: its kind, its name and its Bluetooth address. It travels in the
 * activation fragment's arguments.
 */
public class ActivationRequest implements Parcelable {

    private final XPayExternalDevice device;
    private final String name;
    private final String address;

    public ActivationRequest(XPayExternalDevice device, String name, String address) {
        this.device = device;
        this.name = name;
        this.address = address;
    }

    protected ActivationRequest(Parcel in) {
        String deviceName = in.readString();
        // A null device is written as a null string and read back as null. Any other string goes
        // through valueOf, so a constant renamed between write and read throws
        // IllegalArgumentException.
        device = deviceName == null ? null : XPayExternalDevice.valueOf(deviceName);
        name = in.readString();
        address = in.readString();
    }

    public XPayExternalDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing the constant's name rather than its ordinal ties the value to the constant, not
        // to its position in the enum.
        dest.writeString(device == null ? null : device.name());
        dest.writeString(name);
        dest.writeString(address);
    }

    public static final Creator<ActivationRequest> CREATOR = new Creator<ActivationRequest>() {
        @Override
        public ActivationRequest createFromParcel(Parcel in) {
            return new ActivationRequest(in);
        }

        @Override
        public ActivationRequest[] newArray(int size) {
            return new ActivationRequest[size];
        }
    };
}
