/*
 * Bus event that carries one ResultTransactionRequest, set once by the constructor and read
 * through getMessage. Its string form shows only the class name, never the message.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.bus.BusEvent;

/**
 * Bus event wrapping a {@link ResultTransactionRequest} message.
 */
public class ArpMessageEvent implements BusEvent {

    private ResultTransactionRequest message;

    public ArpMessageEvent(ResultTransactionRequest message) {
        this.message = message;
    }

    public ResultTransactionRequest getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
