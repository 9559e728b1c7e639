package com.telbelia.sdk.mpos.bus.event.mcmobile;

public class VoidResponse extends McmResponse {

    /**
     * The field transactionId is a Masterpass transaction identifier associated with the payment request.
     */
    public long transactionId;

    /**
     * Takes a primitive long, so a null Long argument throws NullPointerException on unboxing.
     */
    public VoidResponse(ResponseStatus responseStatus, final long transactionId) {
        super(responseStatus);
        this.transactionId = transactionId;
    }

    @Override
    public String toString() {
        return "XPayMasterpassVoidResponse{" +
               "responseStatus='" + status + '\'' +
               ", transactionId=" + transactionId +
               '}';
    }
}
