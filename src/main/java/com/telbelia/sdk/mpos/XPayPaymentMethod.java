/*
 * Maps two-character method codes to payment methods. fromMethodCode matches exactly and throws
 * ArpException for any other code, null included; the code "-1" returns UNKNOWN rather than
 * failing.
 */
package com.telbelia.sdk.mpos;

import com.telbelia.sdk.mpos.exception.ArpException;

public enum XPayPaymentMethod {
    CREDIT("00"), DEBIT("01"), EBT_CASH("02"), EBT_FOOD_STAMP("03"), UNKNOWN("-1");

    private final String method;

    XPayPaymentMethod(String method) {
        this.method = method;
    }

    public static XPayPaymentMethod fromMethodCode(String methodcode) throws ArpException {
        for (XPayPaymentMethod xPayPaymentMethod : values()) {
            if (xPayPaymentMethod.method.equals(methodcode)) {
                return xPayPaymentMethod;
            }
        }
        throw new ArpException("Unknown XPayPaymentMethodEnum for FID value '" + methodcode + "'");
    }
}
