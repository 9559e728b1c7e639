/*
 * Final-amount states whose getValue gives the int code: UNKNOWN is 0, KNOWN is 1 and ABORT is 2.
 */
package com.telbelia.sdk.mpos.bus.event.device;

public enum XPayFinalAmountType {

    UNKNOWN(0), KNOWN(1), ABORT(2);

    private final int value;

    XPayFinalAmountType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
