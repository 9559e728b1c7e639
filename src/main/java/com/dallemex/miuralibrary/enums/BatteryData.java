/*
 * Maps battery state bytes to named states. fromValue scans the constants linearly and returns
 * null for a byte with no match, so callers must check the result.
 */
package com.dallemex.miuralibrary.enums;

public enum BatteryData {

    OnBattery((byte) 0x00),
    Charging((byte) 0x01),
    Charged((byte) 0x02),
    BatteryLow((byte) 0xff);


    private byte value;

    BatteryData(byte value) {
        this.value = value;
    }

    public static BatteryData fromValue(byte value) {
        for (BatteryData result : BatteryData.values()) {
            if (result.getValue() == value) {
                return result;
            }
        }

        return null;
    }

    public byte getValue() {
        return value;
    }
}
