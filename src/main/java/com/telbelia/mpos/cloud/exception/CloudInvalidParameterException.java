/*
 * Checked CloudException that carries only a text message, with no cause.
 */
package com.telbelia.mpos.cloud.exception;

public class CloudInvalidParameterException extends CloudException {

    public CloudInvalidParameterException(String message) {
        super(message);
    }
}
