/*
 * A base for requests that both build a terminal message and create the task that handles the
 * response, typed by the response class RESULT. The transaction type is fixed at construction.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;
import com.telbelia.sdk.mpos.task.TaskCallbacks;

public abstract class ResultTransactionRequest<RESULT extends TransactionResponse> {

    private final XPayTransactionType transactionType;

    protected ResultTransactionRequest(XPayTransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public XPayTransactionType getTransactionType() {
        return transactionType;
    }

    public abstract TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder builder);

    public TransactionRequestMessage buildMessage(String hostAppVersion, String blocAddress) {
        // The builder is seeded with the type's code, the host app version and the address, and
        // the subclass's buildMessage then adds its own fields and builds.
        TransactionRequestMessage.TransactionRequestBuilder builder =
                new TransactionRequestMessage.TransactionRequestBuilder(getTransactionType().getTransactionType())
                        .withValue(hostAppVersion).withEightField(blocAddress);
        return buildMessage(builder);
    }

    public abstract TaskCallbacks<RESULT> createTask();

}
