// Stand-in for the printer vendor's byte helpers (the vendor library is not served by a registry).
package com.zebra.zq110.util;

import java.util.Arrays;

public final class ByteUtil {

    private ByteUtil() {
    }

    // Bytes from index from up to, not including, index to.
    public static byte[] copyOfRange(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }

    public static byte[] subArray(byte[] data, int from, int to) {
        return copyOfRange(data, from, to);
    }

    public static String toHex(byte[] data) {
        return toHexString(data);
    }

    public static String toHexString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }
}
