/*
 * Subtotal request whose public no-argument constructor fixes the type to SUBTOTAL and stores
 * nothing else.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;

/**
 * Transaction to send subtotal to the terminal
 *
 */
public class XPayTransactionSubtotalRequest extends XPayTransactionRequest {

    public XPayTransactionSubtotalRequest() {
        super(XPayTransactionType.SUBTOTAL);
    }

    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder messageBuilder) {
        // Adds no fields of its own, so the message contains only what the builder already held
        // when it was passed in.
        return messageBuilder.build();
    }

    @Override
    public String toString() {
        return "XPayTransactionSubtotalRequest{}";
    }
}
