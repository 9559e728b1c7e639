/*
 * Bus event that passes a HostSenderUrl over the bus in a public, mutable payload field.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.bus.BusEvent;
import com.telbelia.sdk.mpos.model.HostSenderUrl;

public class PayloadEvent implements BusEvent {

    public HostSenderUrl payload;

    public PayloadEvent(HostSenderUrl payload) {
        this.payload = payload;
    }
}
