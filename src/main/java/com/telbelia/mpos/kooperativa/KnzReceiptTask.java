package com.telbelia.mpos.kooperativa;

import com.telbelia.mpos.allocation.CashReceiptAmounts;
import com.telbelia.mpos.kooperativa.params.SyncParams;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.sdk.mpos.util.Log2;

public class KnzReceiptTask {

    /**
     * Short log tag derived from this class by Log2.shortTagOf.
     */
    private static final String TAG = Log2.shortTagOf(KnzReceiptTask.class);

    public KnzReceiptTask(SyncParams syncParams, Transaction transaction, CashReceiptAmounts cashReceiptAmounts) {

    }
}
