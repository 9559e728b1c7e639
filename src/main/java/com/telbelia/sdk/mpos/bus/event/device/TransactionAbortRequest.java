/*
 * Abort request that tags itself with the ABORT_REQUEST type and adds nothing to the message
 * builder, so the built message holds only what the builder already carries.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionType;

import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;

/**
 * Use this request to abort a transaction.
 */
public class TransactionAbortRequest extends XPayTransactionRequest {

    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder builder) {
        return builder.build();
    }

    @Override
    public String toString() {
        return "XPayTransactionAbortRequest{}";
    }

    /**
     * Protected, so it can be created only from this package or a subclass.
     */
    protected TransactionAbortRequest() {
        super(XPayTransactionType.ABORT_REQUEST);
    }

}
