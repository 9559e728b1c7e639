/*
 * The kinds of confirmation, each holding an int code: CARD is 0 and SIGNATURE is 1.
 */
package com.telbelia.sdk.mpos.bus.event.device;

public enum XPayConfirmationType {

    CARD(0),
    SIGNATURE(1);

    private final int value;
    XPayConfirmationType(int value) {
        this.value = value;
    }
}
