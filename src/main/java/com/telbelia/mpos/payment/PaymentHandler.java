/*
 * Contract for one payment method. startPayment checks and prepares a transaction and returns
 * either that transaction or a dialog to show instead. getIntent builds the launch of the screen
 * that runs the transaction. requiresNetwork tells whether the method needs connectivity.
 */
package com.telbelia.mpos.payment;

import android.content.Context;
import android.content.Intent;

import com.telbelia.mpos.dashboard.DialogProvider;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.ui.dialog.DialogBuilder;

public interface PaymentHandler {

    Intent getIntent(Context context, TransactionRequest request, Transaction transaction, int titleId);

    PaymentResult startPayment(Context context, TransactionRequest request, PaymentDialogs dialogs);

    boolean requiresNetwork();

    /**
     * Dialogs that handlers return on failure; the busy, not-connected and unsupported-terminal
     * dialogs used by the card handler come from the inherited DialogProvider.
     */
    interface PaymentDialogs extends DialogProvider {
        DialogBuilder getBlockedDialog(Context context);

        DialogBuilder getErrorDialog(Context context);

        DialogBuilder getEmptyResultDialog(Context context);

        DialogBuilder getNoNetworkDialog(Context context);

        DialogBuilder getFailedDialog(Context context);
    }

    /**
     * Each constructor sets one field and leaves the other null, and success is judged only by
     * whether the transaction is set.
     */
    class PaymentResult {

        private final Transaction transaction;
        private final DialogBuilder dialog;

        PaymentResult(Transaction transaction) {
            this.transaction = transaction;
            this.dialog = null;
        }

        PaymentResult(DialogBuilder dialog) {
            this.dialog = dialog;
            this.transaction = null;
        }

        public boolean isSuccessful() {
            return transaction != null;
        }

        /**
         * Throws on a successful result; call isSuccessful first.
         */
        public DialogBuilder getDialog() {
            if (dialog == null) {
                throw new IllegalStateException("No error dialog is set. Only unsuccessful results have dialog. Check with #isSuccessful() first");
            }
            return dialog;
        }

        /**
         * Throws when no transaction is set, which is any result built from a dialog.
         */
        public Transaction getTransaction() {
            if (transaction == null) {
                throw new IllegalStateException("No Transaction to execute is set. Check if the result was successful (#isSuccessful())");
            }
            return transaction;
        }
    }
}
