package com.telbelia.sdk.mpos.bus.event.device;

/**
 * Response carrying the value of an input.
 */
public class InputResponse {

    /**
     * Stays null until a caller assigns it; toString prints it as is.
     */
    public String value;

    @Override
    public String toString() {
        return "XPayInputResponse{" +
               "value=" + value +
               '}';
    }
}
