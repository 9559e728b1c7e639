/*
 * Bus event that carries a confirmation type and the text that goes with it. Both are public
 * fields that can still change after construction, and toString prints them as one readable line.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.bus.BusEvent;

/**
 * Ask for a confirmation on the POS.
 *
 */
public class XPayConfirmationRequest implements BusEvent {

    public XPayConfirmationType confirmationType;
    public String text;

    public XPayConfirmationRequest(XPayConfirmationType confirmationType, String text) {
        this.confirmationType = confirmationType;
        this.text = text;
    }

    @Override
    public String toString() {
        return "XPayConfirmationRequest{" +
                " confirmation of " + confirmationType + " with text='" + text + '\'' +
                '}';
    }
}
