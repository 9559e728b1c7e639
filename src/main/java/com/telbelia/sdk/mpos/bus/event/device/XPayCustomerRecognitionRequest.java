/*
 * Bus event that carries customer recognition data as a raw JSON string, which this class neither
 * parses nor checks.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.bus.BusEvent;

public class XPayCustomerRecognitionRequest implements BusEvent {

    public String json;

    public XPayCustomerRecognitionRequest(String json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return "XPayCustomerRecognitionRequest{" +
                "json='" + json + '\'' +
                '}';
    }
}
