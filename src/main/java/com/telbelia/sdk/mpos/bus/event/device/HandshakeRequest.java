/*
 * A request of type HANDSHAKE that adds no fields of its own to the message.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;

public class HandshakeRequest extends XPayTransactionRequest {

    public HandshakeRequest() {
        super(XPayTransactionType.HANDSHAKE);
    }

    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder builder) {
        // Builds the message from whatever the builder already holds, with nothing added.
        return builder.build();
    }

    @Override
    public String toString() {
        return "XPayTransactionHandshakeRequest{}";
    }
}
