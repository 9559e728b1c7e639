/*
 * Asks for the status of a transaction named by its merchant reference numbers. The protected
 * constructor fixes the type to STATUS_CHECK. Both references are public mutable fields that
 * buildMessage reads only when it is called, so they must be set before the message is built.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionType;

import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;

/**
 * Status check of a transaction identified by its merchant reference numbers.
 *
 */
public class XPayTransactionStatusCheckRequest extends XPayTransactionRequest {

    protected XPayTransactionStatusCheckRequest() {
        super(XPayTransactionType.STATUS_CHECK);
    }

    public String merchantReferenceNumber;
    public String merchantReferenceNumber2;

    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder messageBuilder) {
        // Uses the same slots as the sale request: the first reference goes in the secondary text
        // and the second in numeric field 77 under FidEnum.EIGHT.
        messageBuilder.withSecondaryText(merchantReferenceNumber);
        messageBuilder.addNumericFid(FidEnum.EIGHT, 77, merchantReferenceNumber2);
        return messageBuilder.build();
    }

    @Override
    public String toString() {
        return "XPayTransactionStatusCheckRequest{" +
                "merchantReferenceNumber='" + merchantReferenceNumber + '\'' +
                ", merchantReferenceNumber2='" + merchantReferenceNumber2 + '\'' +
                '}';
    }
}
