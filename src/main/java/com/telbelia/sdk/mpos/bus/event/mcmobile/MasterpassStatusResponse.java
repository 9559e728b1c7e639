/*
 * Result of a Masterpass status check: the status inherited from McmResponse, the transaction
 * state text, the transaction id, and an auth code. authCode is set only through the four-argument
 * constructor.
 */
package com.telbelia.sdk.mpos.bus.event.mcmobile;

public class MasterpassStatusResponse extends McmResponse {

    public String state;

    public Long transactionId;

    /**
     * Will be filled only when transaction gets the XPayTransactionState.APPROVED state.
     */
    public String authCode;

    /**
     * Leaves authCode null; the status parser uses this form for every state except approved and
     * for unreadable replies.
     */
    public MasterpassStatusResponse(ResponseStatus responseStatus, String state, final Long transactionId) {
        super(responseStatus);
        this.state = state;
        this.transactionId = transactionId;
    }

    /**
     * Used by the status parser only when the state text equals APPROVED, so the authorisation
     * code travels with it.
     */
    public MasterpassStatusResponse(ResponseStatus responseStatus, String state, final Long transactionId, final String authCode) {
        super(responseStatus);
        this.state = state;
        this.transactionId = transactionId;
        this.authCode = authCode;
    }

    @Override
    public String toString() {
        return "XPayMasterpassStatusResponse{" +
               "responseStatus='" + status + '\'' +
               ", state='" + state + '\'' +
               ", transactionId=" + transactionId +
               ", authCode='" + authCode + '\'' +
               '}';
    }
}
