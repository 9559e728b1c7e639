/*
 * Base for requests whose result is an XPayTransactionResponse. Each subclass passes its
 * transaction type to the constructor and builds its own message, while the task that handles the
 * reply is fixed here.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.task.TaskCallbacks;
import com.telbelia.sdk.mpos.task.TaskFactory;

/**
 * Abstract request for transactions answered with an XPayTransactionResponse.
 *
 */
abstract class XPayTransactionRequest extends ResultTransactionRequest<XPayTransactionResponse> {

    XPayTransactionRequest(XPayTransactionType transactionType) {
        super(transactionType);
    }

    /**
     * Being final, this method gives every subclass the payment response handler from TaskFactory,
     * and no subclass can swap in another.
     */
    @Override
    public final TaskCallbacks<XPayTransactionResponse> createTask() {
        return TaskFactory.createPaymentResponseHandler();
    }
}
