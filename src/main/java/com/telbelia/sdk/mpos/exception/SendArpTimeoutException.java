package com.telbelia.sdk.mpos.exception;

/**
 * An ARP frame could not be written to the terminal in time.
 */
public class SendArpTimeoutException extends Exception {

    public SendArpTimeoutException(Throwable cause) {
        super(cause);
    }
}
