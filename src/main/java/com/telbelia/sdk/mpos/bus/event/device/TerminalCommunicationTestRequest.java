/*
 * Builds the same test message on every call, because no caller input is read. The message carries
 * a fixed amount and one fixed text field, and the parent constructor receives a null transaction
 * type.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;

import java.math.BigDecimal;

/**
 * Request for test of terminal communication.
 *
 */
public class TerminalCommunicationTestRequest extends XPayTransactionRequest {

    protected TerminalCommunicationTestRequest() {
        super(null);
    }

    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder messageBuilder) {
        // The amount is always BigDecimal.TEN, which is 10, and the text goes in field J exactly
        // as written.
        messageBuilder.withAmount(BigDecimal.TEN);
        messageBuilder.addFid(FidEnum.J, "Lorem ipsum dolor sit amet");

        return messageBuilder.build();
    }

    @Override
    public String toString() {
        return "TerminalCommunicationTestRequest{}";
    }
}
