package com.telbelia.sdk.mpos.bus.event.mcmobile;

/**
 * Outcome of a Direct API call: SUCCESS, FAIL (the server said FAIL) or EMPTY (no usable answer).
 */
public enum ResponseStatus {
    SUCCESS, FAIL, EMPTY
}
