// Stand-in for the card reader vendor library (not served by a registry): device events reported to MiuraListener.
package com.dallemex.miuralibrary.enums;

public enum DeviceStatus {
    CONNECTED,
    DISCONNECTED,
    POWERING_OFF,
    REBOOTING
}
