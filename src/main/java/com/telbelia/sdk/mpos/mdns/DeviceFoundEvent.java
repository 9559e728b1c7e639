package com.telbelia.sdk.mpos.mdns;

import com.telbelia.sdk.mpos.model.LanDeviceInfo;

/**
 * Bus event to indicate a device was found.
 */
public class DeviceFoundEvent {

    private LanDeviceInfo deviceInfo;

    public DeviceFoundEvent(LanDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
