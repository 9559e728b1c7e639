package com.telbelia.sdk.mpos.exception;

/**
 * An ARP message or field could not be encoded, decoded or parsed.
 */
public class ArpException extends Exception {

    public ArpException(String message) {
        super(message);
    }

    public ArpException(String message, Throwable cause) {
        super(message, cause);
    }
}
