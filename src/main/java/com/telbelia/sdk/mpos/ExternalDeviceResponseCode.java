/*
 * Maps the listed integer response codes from an external device to constants; fromValue searches
 * them in order and returns null for any code not listed.
 */
package com.telbelia.sdk.mpos;

public enum ExternalDeviceResponseCode {
    LOW_BATTERY(20010),
    UNSUPPORTED_CURRENCY(20011),
    TECHNICAL_REVERSAL(10004),
    CANNOT_CONNECT_PMG(-5001);

    private final int value;

    ExternalDeviceResponseCode(int value) {
        this.value = value;
    }

    public static ExternalDeviceResponseCode fromValue(int value) {
        for (ExternalDeviceResponseCode ercEnum : values()) {
            if (value == ercEnum.value) {
                return ercEnum;
            }
        }
        return null;
    }
}
