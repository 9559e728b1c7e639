/*
 * Close-batch request: a public constructor fixes the CLOSE_BATCH type, and buildMessage adds no
 * fields of its own before building.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;

/**
 * Use this request to close batch.
 */
public class TransactionCloseBatchRequest extends XPayTransactionRequest {

    public TransactionCloseBatchRequest() {
        super(XPayTransactionType.CLOSE_BATCH);
    }

    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder builder) {
        // No extra fields are set, so the message carries only what the builder already holds.
        return builder.build();
    }

    @Override
    public String toString() {
        return "XPayTransactionCloseBatchRequest{}";
    }
}
