/*
 * Field-less bus event that signals that host communication has finished. Its toString returns a
 * fixed label.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.bus.BusEvent;

/**
 * Notification that host communication has finished.
 */
public class HostCommunicationFinishedNotification implements BusEvent {

    @Override
    public String toString() {
        return "XPayNotificationHostCommunicationFinished{}";
    }
}
