/*
 * Immutable bus event that pairs a device hash with its device type and its new status. All three
 * fields are public and final and are set once in the constructor. toString prints every field for
 * logging.
 */
package com.telbelia.sdk.mpos.service;

import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.bus.BusEvent;

class TerminalStateChanged implements BusEvent {

    public final int deviceHash;
    public final XPayExternalDevice device;
    public final XPayExternalDeviceStatus state;

    TerminalStateChanged(int deviceHash, XPayExternalDevice device, XPayExternalDeviceStatus state) {
        this.deviceHash = deviceHash;
        this.device = device;
        this.state = state;
    }

    @Override
    public String toString() {
        return "TerminalStateChanged{" +
                "deviceHash='" + deviceHash + '\'' +
                ", device=" + device +
                ", state=" + state +
                '}';
    }

}
