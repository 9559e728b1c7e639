/*
 * ApiException that is never busy; ApiRequestActivity answers it from the raw request Uri.
 */
package com.telbelia.mpos.api.url;

public class InvalidRequestApiException extends ApiException {

    public InvalidRequestApiException(String message) {
        super(message, false);
    }

}
