/*
 * An immutable BusEvent that reports a terminal's address, its type and its new status. Because it
 * is a BusEvent, MainThreadBus delivers it on the main thread.
 */
package com.telbelia.sdk.mpos.bus.event.status;

import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.bus.BusEvent;

public class DeviceStatusEvent implements BusEvent {

    public final String deviceAddress;
    public final XPayExternalDevice device;
    public final XPayExternalDeviceStatus status;

    public DeviceStatusEvent(final String deviceAddress, final XPayExternalDevice device, final XPayExternalDeviceStatus status) {
        this.deviceAddress = deviceAddress;
        this.device = device;
        this.status = status;
    }
}
