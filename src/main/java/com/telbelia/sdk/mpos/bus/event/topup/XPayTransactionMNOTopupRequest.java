/*
 * Carries an MNO topup request over the event bus and turns it into a terminal request message.
 * The constructor fixes the transaction type as TOPUP. buildMessage writes the authorization code,
 * the amount, the operation's service character and the operator, phone and confirmation numbers
 * as FIDs into the supplied builder. createTask supplies the handler that processes the
 * MnoTopupResponse. The fields have no setters in this class, so they are filled elsewhere before
 * buildMessage runs.
 */
package com.telbelia.sdk.mpos.bus.event.topup;

import com.telbelia.sdk.mpos.XPayTransactionType;

import com.telbelia.sdk.mpos.bus.event.device.MnoTopupResponse;
import com.telbelia.sdk.mpos.bus.event.device.ResultTransactionRequest;
import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage.TransactionRequestBuilder;
import com.telbelia.sdk.mpos.task.TaskCallbacks;
import com.telbelia.sdk.mpos.task.TaskFactory;

/**
 * EventBus parameters template for the MNO Topup transaction request message.
 */
public class XPayTransactionMNOTopupRequest extends ResultTransactionRequest<MnoTopupResponse> {

    /**
     * Must be non-null when buildMessage runs, because its service character is read without a
     * check.
     */
    private XPayMNOTopupOperationType operationType;
    private String phoneNumber;
    private String confirmationNumber;
    private Integer amount;
    private String mnoOperator;
    private String authorizationCode;

    /**
     * Protected, so instances come from subclasses or from code in the same package.
     */
    protected XPayTransactionMNOTopupRequest() {
        super(XPayTransactionType.TOPUP);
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
        builder.addIntegerFid(FidEnum.A, amount);
        // The CHECK, CHARGE or REVOKE character goes into PLUS sub-field 88; for example, CHARGE
        // writes "M".
        builder.addNumericFid(FidEnum.PLUS, 88, operationType.getServiceName());
        builder.addNumericFid(FidEnum.PLUS, 111, mnoOperator);
        builder.addNumericFid(FidEnum.PLUS, 109, phoneNumber);
        builder.addNumericFid(FidEnum.PLUS, 110, confirmationNumber);
        return builder.build();
    }

    /**
     * Create task to be executed on payment response processing.
     *
     * @return the response task
     */
    @Override
    public TaskCallbacks<MnoTopupResponse> createTask() {
        // Responses are processed by the topup task from the factory, typed to MnoTopupResponse to
        // match the class parameter.
        return TaskFactory.createTopupHandler();
    }

    @Override
    public String toString() {
        return "XPayTransactionMNOTopupRequest{" +
                "operationType=" + operationType +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", confirmationNumber='" + confirmationNumber + '\'' +
                ", amount='" + amount + '\'' +
                ", mnoOperator='" + mnoOperator + '\'' +
                ", authorizationCode='" + authorizationCode + '\'' +
                '}';
    }
}
