/*
 * Holds the answer to a confirmation: the type it refers to and the state that type reached.
 * Unlike the request, it does not implement BusEvent.
 */
package com.telbelia.sdk.mpos.bus.event.device;

public class XPayConfirmationResponse {

    public XPayConfirmationType confirmationType;
    public XPayConfirmationState confirmationState;

    public XPayConfirmationResponse(XPayConfirmationType confirmationType, XPayConfirmationState confirmationState) {
        this.confirmationType = confirmationType;
        this.confirmationState = confirmationState;
    }

    @Override
    public String toString() {
        return "XPayConfirmationResponse{" +
                "confirmation of " + confirmationType + " is " + confirmationState +
                '}';
    }
}
