/*
 * Routes messages from the transaction-deletion flow to a DeleteTransactionsFragment. Message 106
 * carries the chosen DeletionPeriod in slot 0 of an Object[] and starts deletion. Messages 104,
 * 105 and 100 start a backup, skip the backup, or cancel. A message whose code equals the request
 * code given at construction carries a backup-completed boolean in slot 0. Messages that arrive
 * after the fragment has been collected are logged and dropped.
 */
package com.telbelia.mpos.transactions.history;

import android.os.Handler;
import android.os.Message;

import com.telbelia.sdk.mpos.util.Log2;

import java.lang.ref.WeakReference;

class DeleteTransactionsHandler extends Handler {

    private static final String TAG = Log2.shortTagOf(DeleteTransactionsHandler.class);

    /**
     * Held weakly so that queued messages do not keep the fragment reachable; get() gives null
     * once it has been collected.
     */
    private final WeakReference<DeleteTransactionsFragment> fragmentRef;
    private final int requestCode;

    public DeleteTransactionsHandler(DeleteTransactionsFragment fragment, int requestCode) {
        this.fragmentRef = new WeakReference<>(fragment);
        this.requestCode = requestCode;
    }

    @Override public void handleMessage(Message msg) {
        DeleteTransactionsFragment fragment = fragmentRef.get();
        if (fragment == null) {
            Log2.warn(TAG, "DeleteTransactionsFragment was garbage collected. Cannot process incoming message " + msg);
            return;
        }
        switch (msg.what) {
        case 106:
            // time period selected, carry on deleting
            Object[] params = (Object[]) msg.obj;
            DeletionPeriod deletionPeriod = (DeletionPeriod) params[0];
            fragment.deleteMatchingTransactions(deletionPeriod);
            break;
        case 104:
            fragment.startBackup();
            break;
        case 105:
            Log2.info(TAG, "Doing deletion without backup");
            fragment.chooseDeleteType();
            break;
        case 100:
            fragment.onDeleteCancelled();
            break;
        default:
            // The request code is checked only after the fixed cases. If it equals 100, 104, 105
            // or 106, that case handles the message and this branch never runs.
            if (requestCode == msg.what) {
                params = (Object[]) msg.obj;
                boolean backupCompleted = (boolean) params[0];
                fragment.continueDeletionAfterBackup(backupCompleted);
            }
        }

    }
}
