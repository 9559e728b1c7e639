/*
 * Bus event carrying a progress text. toString wraps the text in quotes, so a null text prints as
 * 'null'.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.bus.BusEvent;

/**
 * Event carrying a progress message text.
 */
public class ProgressMessage implements BusEvent {

    public String text;

    public ProgressMessage(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "XPayProgressMessage{" +
               "with text '" + text + "'" +
               '}';
    }
}
