/*
 * Field-less bus event that signals that host communication has started, printed as a fixed label.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.bus.BusEvent;

/**
 * Notification that host communication has started.
 */
public class HostCommunicationStartedNotification implements BusEvent {

    @Override
    public String toString() {
        return "XPayNotificationHostCommunicationStarted{}";
    }
}
