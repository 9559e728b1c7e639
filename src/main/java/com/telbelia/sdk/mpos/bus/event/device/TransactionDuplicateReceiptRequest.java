/*
 * Duplicate-receipt request: a public constructor fixes the DUPLICATE_RECEIPT type, and
 * buildMessage builds from the given builder without adding any fields.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;

/**
 * Feel free to use this request to get a duplicate receipt request.
 */
public class TransactionDuplicateReceiptRequest extends XPayTransactionRequest {

    public TransactionDuplicateReceiptRequest() {
        super(XPayTransactionType.DUPLICATE_RECEIPT);
    }

    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder builder) {
        // Nothing is added here; the type set in the constructor is what sets this request apart.
        return builder.build();
    }

    @Override
    public String toString() {
        return "XPayTransactionDuplicateReceiptRequest{}";
    }
}
