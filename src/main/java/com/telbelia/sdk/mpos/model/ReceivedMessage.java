/*
 * Wraps raw bytes received from a device, recording their length for logging.
 */
package com.telbelia.sdk.mpos.model;

import java.util.Arrays;

public class ReceivedMessage {

    private final int length;
    public final byte[] bytes;

    private ReceivedMessage(int length, byte[] bytes) {
        this.length = length;
        this.bytes = bytes;
    }

    public ReceivedMessage(byte[] bytes) {
        // A null array throws NullPointerException here when its length is read.
        this(bytes.length, bytes);
    }

    @Override
    public String toString() {
        return "ReceivedMessage - length=" + length + ", bytes " + Arrays.toString(bytes);
    }
}
