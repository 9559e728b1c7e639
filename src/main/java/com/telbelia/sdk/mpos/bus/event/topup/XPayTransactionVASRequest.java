/*
 * Carries a value-added-service request over the event bus and turns it into a terminal request
 * message. The constructor fixes the transaction type as VALUE_ADDED_SERVICE. buildMessage adds
 * the authorization code, merchant reference and amount as plain FIDs, then the message type
 * character, service type and JSON payload as PLUS sub-fields at index 0. createTask returns the
 * VAS handler that processes the XPayTransactionVASResponse. The fields are set elsewhere before
 * buildMessage is called.
 */
package com.telbelia.sdk.mpos.bus.event.topup;

import com.telbelia.sdk.mpos.XPayTransactionType;

import com.telbelia.sdk.mpos.bus.event.device.ResultTransactionRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionVASResponse;
import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage.TransactionRequestBuilder;
import com.telbelia.sdk.mpos.task.TaskCallbacks;
import com.telbelia.sdk.mpos.task.TaskFactory;

/**
 * EventBus parameters template for the VAS transaction request message.
 */
public class XPayTransactionVASRequest extends ResultTransactionRequest<XPayTransactionVASResponse> {

    /**
     * Must be non-null when buildMessage runs, since its service character is read without a
     * check.
     */
    private XPayVASMessageType messageType;
    private Integer amount;
    private String serviceType;
    private String json;
    private String authorizationCode;
    private String merchantReferenceNumber;

    protected XPayTransactionVASRequest() {
        super(XPayTransactionType.VALUE_ADDED_SERVICE);
    }

    /**
     * Build request message to be sent to payment terminal.
     *
     * @param builder helper for request message building
     * @return the payment request message
     */
    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestBuilder builder) {
        builder.addFid(FidEnum.a, authorizationCode);
        builder.addFid(FidEnum.S, merchantReferenceNumber);
        builder.addIntegerFid(FidEnum.A, amount);
        // These sub-fields go through addIndexedFid with index 0. Sub-field 88 holds the message
        // type character; for example, VERIFY writes "V".
        builder.addIndexedFid(FidEnum.PLUS, 0, 88, messageType.getServiceName());
        builder.addIndexedFid(FidEnum.PLUS, 0, 111, serviceType);
        // The JSON text is passed unchanged as sub-field 74.
        builder.addIndexedFid(FidEnum.PLUS, 0, 74, json);
        return builder.build();
    }

    /**
     * Create task to be executed on payment response processing.
     *
     * @return the response task
     */
    @Override
    public TaskCallbacks<XPayTransactionVASResponse> createTask() {
        return TaskFactory.createVasHandler();
    }

    @Override
    public String toString() {
        // The label reads TransactionVASRequest, without the XPay prefix, so log searches must use
        // that text.
        return "TransactionVASRequest{" +
                "messageType=" + messageType +
                ", amount=" + amount +
                ", serviceType='" + serviceType + '\'' +
                ", json='" + json + '\'' +
                ", authorizationCode='" + authorizationCode + '\'' +
                ", merchantReferenceNumber='" + merchantReferenceNumber + '\'' +
                '}';
    }

}
