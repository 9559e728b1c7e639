package com.telbelia.mpos.transactions.history;

/**
 * Callback of a transaction dialog.
 */
public interface TransactionDialogCallback {
    /**
     * Called when the dialog is confirmed, as the counterpart to onDismissed.
     */
    void onConfirmed();

    void onDismissed();
}
