/*
 * Plain holder for the final amount answer: the amount and its kind, both public and null until
 * assigned.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import java.math.BigDecimal;

public class XPayFinalAmountResponse {

    public BigDecimal amount;
    public XPayFinalAmountType finalAmountType;

    @Override
    public String toString() {
        return "XPayFinalAmountResponse{" +
                "amount=" + amount +
                ", finalAmountType=" + finalAmountType +
                '}';
    }
}
