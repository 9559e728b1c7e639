/*
 * Checked CloudException carrying only a message; ImageSynchronizator throws it when the target
 * image file already exists.
 */
package com.telbelia.mpos.cloud.exception;

public class ObjectAlreadySynchronizedException extends CloudException {

    public ObjectAlreadySynchronizedException(String message) {
        super(message);
    }
}
