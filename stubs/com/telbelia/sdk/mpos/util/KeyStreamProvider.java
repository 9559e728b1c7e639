package com.telbelia.sdk.mpos.util;

/**
 * STAND-IN for the terminal firmware's proprietary key stream that masks cardholder data. It is
 * outside code that cannot be had; this plain stand-in passes the bytes through unchanged, so the
 * mask is only the SHA-256 key XOR that CardholderObfuscator applies.
 */
public class KeyStreamProvider {

    private static final KeyStreamProvider INSTANCE = new KeyStreamProvider();

    public static KeyStreamProvider getInstance() {
        return INSTANCE;
    }

    public byte[] process(byte[] data) {
        return data;
    }
}
