package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.bus.BusEvent;

/**
 * Observe this event to inform that EFT Communication on the Terminal is finished.
 *
 */
public class XPayEFTCommunicationFinished implements BusEvent {

    /**
     * The event carries no data, so its arrival is the whole signal.
     */
    @Override
    public String toString() {
        return "XPayEFTCommunicationFinished{}";
    }
}
