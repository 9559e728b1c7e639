/*
 * Checked exception for device API responses, carrying a message and optionally the underlying
 * cause.
 */
package com.telbelia.mpos.api.device;

public class DeviceApiResponseException extends Exception {

    public DeviceApiResponseException(String detailMessage) {
        super(detailMessage);
    }

    public DeviceApiResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
