/*
 * Uploads a transaction event. A TransactionEventParcel from an Intent is converted to an Event
 * with toEvent, and that Event is what the base class validates, serializes and stores; a stored
 * record supplies the Event directly. execute marks the record processed and then calls
 * manager.save with this object as callback. An EmptyResponse success deletes the record, while
 * failures mark it unprocessed.
 */
package com.telbelia.mpos.cloud.synchronizator;

import android.content.Context;

import com.telbelia.cloud.merchantportal.AeviMerchantPortalManager;
import com.telbelia.cloud.merchantportal.EmptyResponse;
import com.telbelia.cloud.merchantportal.Event;
import com.telbelia.mpos.cloud.TransactionEventParcel;
import com.telbelia.mpos.cloud.exception.CloudException;
import com.telbelia.mpos.database.SavedEventProvider;

class TransactionSynchronizator extends BaseSynchronizator<TransactionEventParcel, Event, EmptyResponse> {

    TransactionSynchronizator(Context context, SavedEventProvider owner_, Event event, SaveEventRecord record) throws CloudException {
        super(context, owner_, event, record);
    }

    TransactionSynchronizator(Context context, SavedEventProvider owner_, TransactionEventParcel transaction) throws CloudException {
        super(context, owner_, transaction);
    }

    @Override
    protected Event convertInput(Context context, TransactionEventParcel transactionEventParcel) {
        // Runs from the base constructor before the record is looked up, so the stored JSON holds
        // the converted Event.
        return transactionEventParcel.toEvent(context);
    }

    @Override
    protected SynchronizationObjectType getSynchronizationType() {
        return SynchronizationObjectType.TRANSACTION;
    }

    @Override
    public void execute(AeviMerchantPortalManager manager) {
        super.execute(manager);
        manager.save(this, getProcessObject());
    }
}
