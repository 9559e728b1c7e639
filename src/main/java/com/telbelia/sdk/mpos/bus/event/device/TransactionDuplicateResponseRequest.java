/*
 * Duplicate-response request: a public constructor fixes the DUPLICATE_RESPONSE type, and
 * buildMessage builds from the given builder without adding any fields.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;

/**
 * Feel free to use this request to get a duplicate response request.
 */
public class TransactionDuplicateResponseRequest extends XPayTransactionRequest {

    public TransactionDuplicateResponseRequest() {
        super(XPayTransactionType.DUPLICATE_RESPONSE);
    }

    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder builder) {
        // Nothing is added here; the type set in the constructor is what sets this request apart.
        return builder.build();
    }

    @Override
    public String toString() {
        return "XPayTransactionDuplicateResponseRequest{}";
    }
}
