/*
 * Base of the Masterpass replies, holding a final status set once by the subclass constructor.
 */
package com.telbelia.sdk.mpos.bus.event.mcmobile;

public abstract class McmResponse {

    public final ResponseStatus status;

    protected McmResponse(ResponseStatus status) {
        this.status = status;
    }
}
