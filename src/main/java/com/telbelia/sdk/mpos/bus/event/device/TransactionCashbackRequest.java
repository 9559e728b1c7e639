/*
 * Cashback sale request that reuses the sale request's message building and adds the cashback sum
 * as the builder's other amount. The constructor passes the CASHBACK type and a null for every
 * sale value, so all sale values start empty until set afterwards.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionType;

import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;

import java.math.BigDecimal;

public class TransactionCashbackRequest extends XPayTransactionSaleRequest {

    /**
     * The cashback sum, sent as the message's other amount; if left null, null goes to the
     * builder.
     */
    public BigDecimal cashbackAmount;

    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder builder) {
        // Set before delegating, so the other amount is already on the builder when the sale
        // request adds its own fields and calls build.
        builder.withOtherAmount(cashbackAmount);
        return super.buildMessage(builder);
    }

    @Override
    public String toString() {
        return "XPayTransactionCashbackRequest{" +
               "cashbackAmount=" + cashbackAmount +
               ", amount=" + amount +
               ", currency=" + currency +
               ", merchantReferenceNumber='" + merchantReferenceNumber + '\'' +
               ", merchantReferenceNumber2='" + merchantReferenceNumber2 + '\'' +
               ", orderCode='" + orderCode + '\'' +
               ", virtualId='" + virtualId + '\'' +
               ", tipAmount=" + tipAmount +
               ", surchargeAmount=" + surchargeAmount +
               ", taxAmount=" + taxAmount +
               ", manualEntryRequired=" + manualEntryRequired +
               ", provisionalAmount=" + provisionalAmount +
               '}';
    }

    /**
     * A cashback with no sale values; only cashbackAmount can be assigned afterwards.
     */
    protected TransactionCashbackRequest() {
        // Eleven nulls fill the sale request's value parameters that follow the type.
        super(XPayTransactionType.CASHBACK, null, null, null, null, null, null, null, null, null, null, null);
    }
}
