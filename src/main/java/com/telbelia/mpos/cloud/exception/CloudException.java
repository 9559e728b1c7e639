/*
 * Abstract checked base for cloud errors; package-private constructors mean only classes in this
 * package can extend it.
 */
package com.telbelia.mpos.cloud.exception;

public abstract class CloudException extends Exception {

    CloudException(String message) {
        super(message);
    }

    CloudException(Throwable cause) {
        super(cause);
    }
}
