/*
 * Terminal confirmation outcomes, each holding an int code: APPROVE is 0 and REJECT is 1.
 */
package com.telbelia.sdk.mpos.bus.event.device;

public enum XPayConfirmationState {

    APPROVE(0),
    REJECT(1);

    private final int value;
    XPayConfirmationState(int value) {
        this.value = value;
    }
}
