package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.bus.BusEvent;

/**
 * A receipt the terminal sends during a transaction: its text, its type (an even type is the
 * merchant copy) and the receipt as JSON when the terminal sends it.
 */
public class CardResult implements BusEvent {

    public final String text;
    public final int type;
    public final String json;

    public CardResult(String text, int type, String json) {
        this.text = text;
        this.type = type;
        this.json = json;
    }

    @Override
    public String toString() {
        return "CardResult{type=" + type + ", text='" + text + "'}";
    }
}
