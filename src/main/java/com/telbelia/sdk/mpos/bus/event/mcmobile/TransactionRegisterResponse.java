/*
 * Reply to a payment registration. On SUCCESS it holds the Masterpass transaction id, the order
 * number and an optional pairing URL; on EMPTY or FAIL the register parser leaves all three null.
 */
package com.telbelia.sdk.mpos.bus.event.mcmobile;

public class TransactionRegisterResponse extends McmResponse {

    /**
     * The field transactionId.
     */
    public Long transactionId;

    /**
     * The field orderNumber.
     */
    public String orderNumber;

    /**
     * The field pairingURL.
     */
    public String pairingUrl;

    /**
     * The id is boxed, so it can be null in failure responses.
     */
    public TransactionRegisterResponse(ResponseStatus status, final Long id, final String orderNumber, final String pairingUrl) {
        super(status);
        this.transactionId = id;
        this.orderNumber = orderNumber;
        this.pairingUrl = pairingUrl;
    }

    @Override
    public String toString() {
        return "XPayMasterpassTransactionRegisterResponse{" +
               "responseStatus=" + status +
               ", transactionId=" + transactionId +
               ", pairingURL=" + pairingUrl +
               ", orderNumber='" + orderNumber + '\'' +
               '}';
    }
}
