/*
 * Helpers that widen a byte to its unsigned value and render bytes as two-digit lowercase hex; for
 * example, (byte)0xAB gives 171 and "ab".
 */
package com.dallemex.miuralibrary.tlv;

public class HexUtils {

    public static int toUnsignedInt(byte b) {
        return (b & 0xFF);
    }

    public static String toHexByte(int value) {
        // Masking keeps only the low byte, so 0x1FF renders as "ff"; the padding turns 5 into
        // "05".
        return "" + String.format("%2s", Integer.toHexString(value & 0xFF)).replace(' ', '0');
    }

    public static String toHexString(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();

        for (byte b : data) {
            // adds leading zeros and removes negative numbers resulting from java bit
            // operations
            stringBuilder.append(String.format("%2s", Integer.toHexString(b & 0xFF)).replace(' ', '0'));
        }
        return stringBuilder.toString();
    }
}
