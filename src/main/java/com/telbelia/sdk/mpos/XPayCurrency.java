/*
 * Pairs each currency with an integer code and looks it up through a map filled once when the enum
 * loads. fromValue returns null for unlisted codes, and only -1 yields UNKNOWN.
 */
package com.telbelia.sdk.mpos;

import java.util.HashMap;

public enum XPayCurrency {
    CZK(203), EUR(978), GBP(826), USD(840), HUF(348), PLN(985), UNKNOWN(-1);

    private static HashMap<Integer, XPayCurrency> currencyByValue = new HashMap<>();

    static {
        for (XPayCurrency currency : XPayCurrency.values()) {
            currencyByValue.put(currency.value, currency);
        }
    }

    private final int value;

    XPayCurrency(int value) {
        this.value = value;
    }

    public static XPayCurrency fromValue(int value) {
        return currencyByValue.get(value);
    }

    public int getValue() {
        return value;
    }
}
