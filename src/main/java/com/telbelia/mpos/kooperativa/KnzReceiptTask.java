/*
 * Wraps the sync parameters of a finished payment; the synchronization service's
 * createPaymentIntent reads them through getSyncParams and puts them into its intent extra.
 */
package com.telbelia.mpos.kooperativa;

import com.telbelia.mpos.allocation.CashReceiptAmounts;
import com.telbelia.mpos.kooperativa.params.SyncParams;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.sdk.mpos.util.Log2;

/**
 * A finished KOOP1 payment whose receipt is to be reported to the KNZ backend.
 */
public class KnzReceiptTask {

    private static final String TAG = Log2.shortTagOf(KnzReceiptTask.class);

    private final SyncParams syncParams;

    public KnzReceiptTask(SyncParams syncParams, Transaction transaction, CashReceiptAmounts cashReceiptAmounts) {
        this.syncParams = syncParams;
        // Logs through SyncParams.toString, which leaves out the keyStore field.
        Log2.debug(TAG, "KNZ receipt task for " + syncParams);
    }

    public SyncParams getSyncParams() {
        return syncParams;
    }
}
