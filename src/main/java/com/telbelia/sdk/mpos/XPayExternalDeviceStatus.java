package com.telbelia.sdk.mpos;

/**
 * Connection state of the external payment terminal.
 */
public enum XPayExternalDeviceStatus {
    CONNECTED, DISCONNECTED
}
