/*
 * Bus event reporting the outcome of resolving one named service: either the resolved device or a
 * failure error code.
 */
package com.telbelia.sdk.mpos.mdns;

public class DeviceEvent {

    private int errorCode;
    private NsdDevice device;
    private String name;

    DeviceEvent(String name, int errorCode) {
        this.name = name;
        this.device = null;
        this.errorCode = errorCode;
    }

    DeviceEvent(String name, NsdDevice device) {
        this.name = name;
        this.device = device;
        // A success event always reports error code 0.
        this.errorCode = 0;
    }

    public NsdDevice getDevice() {
        return device;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getName() {
        return name;
    }
}
