/*
 * Plain holder for a customer recognition answer: an amount plus a raw JSON string, both public
 * and null until assigned.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import java.math.BigDecimal;

public class XPayCustomerRecognitionResponse {

    public BigDecimal amount;
    public String json;

    @Override
    public String toString() {
        return "XPayCustomerRecognitionResponse{" +
                "amount=" + amount +
                ", json='" + json + '\'' +
                '}';
    }
}
