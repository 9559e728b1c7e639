/*
 * Maps printer status bytes 0x00 to 0x05 to named states. fromValue searches the constants
 * linearly and returns null for an unmatched byte, for example 0x06.
 */
package com.dallemex.miuralibrary.enums;

public enum M012Printer {
    Printer_Power((byte) 0x00),
    Printer_Present((byte) 0x01),
    Reserved((byte) 0x02),
    Print_Data((byte) 0x03),
    Printing((byte) 0x04),
    Printer_Error((byte) 0x05);


    private byte value;

    M012Printer(byte value) {
        this.value = value;
    }

    public static M012Printer fromValue(byte value) {
        for (M012Printer result : M012Printer.values()) {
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
