/*
 * An immutable payment record that adds acquirer, authorization, merchant, terminal and
 * transaction identifiers to the common fields kept by Payment, with the payment type fixed to
 * MCM. Equality, hashing and the text form each combine the Payment result with these five
 * strings.
 */
package com.telbelia.cloud.merchantportal;

import java.util.Currency;
import java.util.List;

public class MasterPassPayment extends Payment {
    private final String acquirer;
    private final String authCode;
    private final String merchantId;
    private final String terminalId;
    private final String transactionId;

    public MasterPassPayment(
        Amount amount,
        Currency currency,
        Long transactionDate,
        List<Receipt> receipts,
        String acquirer,
        String authCode,
        String merchantId,
        String terminalId,
        String transactionId,
        TransactionState transactionState,
        TransactionType transactionType
    ) {
        // Every instance reports MCM because the type is not a parameter; the superclass takes
        // transactionType before transactionState, the reverse of this constructor's order.
        super(amount, currency, transactionDate, PaymentType.MCM, receipts, transactionType, transactionState);
        this.acquirer = acquirer;
        this.authCode = authCode;
        this.merchantId = merchantId;
        this.terminalId = terminalId;
        this.transactionId = transactionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison means a MasterPassPayment never equals another Payment subclass,
        // even when the shared fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        MasterPassPayment that = (MasterPassPayment) o;
        // The five strings are compared null-safely, so two payments with a null authCode can
        // still be equal.
        return super.equals(o) &&
               Objects.equals(acquirer, that.acquirer) &&
               Objects.equals(authCode, that.authCode) &&
               Objects.equals(merchantId, that.merchantId) &&
               Objects.equals(terminalId, that.terminalId) &&
               Objects.equals(transactionId, that.transactionId);
    }

    @Override
    public int hashCode() {
        // Hashes the superclass hash with the same five strings used by equals, so equal objects
        // share a hash code.
        return Objects.hash(super.hashCode(), acquirer, authCode, merchantId, terminalId, transactionId);
    }

    @Override
    public String toString() {
        return "MasterPassPayment{" +
               super.toString() +
               ", acquirer='" + acquirer + '\'' +
               ", authCode='" + authCode + '\'' +
               ", merchantId='" + merchantId + '\'' +
               ", terminalId='" + terminalId + '\'' +
               ", transactionId='" + transactionId + '\'' +
               '}';
    }
}
