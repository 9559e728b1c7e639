/*
 * Describes a deprecated refund that points back to an earlier order through its order code. The
 * constructor is protected and only fixes the type. Callers assign the public amount and orderCode
 * afterwards, and buildMessage reads them when it runs, so both must be set before the message is
 * built.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionType;

import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;

import java.math.BigDecimal;

@Deprecated
/**
 * Deprecated - a refund referencing an orderCode
 *
 */
public class TransactionReconcilableRefundRequest extends XPayTransactionRequest {

    protected TransactionReconcilableRefundRequest() {
        // Every instance gets the type RECONCILABLE_REFUND, whatever its fields later hold.
        super(XPayTransactionType.RECONCILABLE_REFUND);
    }

    public BigDecimal amount;
    public String orderCode;

    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder messageBuilder) {
        messageBuilder.withAmount(amount);
        // The order code goes in numeric field 79 under FidEnum.PLUS.
        messageBuilder.addNumericFid(FidEnum.PLUS, 79, orderCode);

        return messageBuilder.build();
    }

    @Override
    public String toString() {
        return "TransactionReconcilableRefundRequest{" +
                "amount=" + amount +
                ", orderCode='" + orderCode + '\'' +
                '}';
    }
}
