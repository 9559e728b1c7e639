// Stand-in for the card reader vendor library (not served by a registry): byte helpers.
package com.dallemex.miuralibrary;

import java.util.Arrays;

public final class ByteUtils {

    private ByteUtils() {
    }

    // length bytes from offset.
    public static byte[] subArray(byte[] data, int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }
}
