package com.telbelia.sdk.mpos.bus.event.mcmobile;

/**
 * A Direct API request could not be built or its response could not be parsed.
 */
public class McmRequestParseException extends Exception {

    public McmRequestParseException(Throwable cause) {
        super(cause);
    }
}
