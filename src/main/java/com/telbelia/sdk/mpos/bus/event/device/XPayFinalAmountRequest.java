/*
 * Bus event that carries an optional timeout. The timeout is a boxed Integer, so null is allowed
 * and is passed on unchanged.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.bus.BusEvent;

/**
 * Request to determine final amount of transaction.
 *
 */
public class XPayFinalAmountRequest implements BusEvent {

    public Integer timeout;

    public XPayFinalAmountRequest(Integer timeout) {
        this.timeout = timeout;
    }

    @Override
    public String toString() {
        return "XPayFinalAmountRequest{" +
                "timeout=" + timeout +
                '}';
    }
}
