/*
 * Decides what the payment screen does when a transaction is cancelled or the back key is pressed,
 * in three variants: one saves the transaction, one marks it for reversal and one only warns. Each
 * variant keeps a weak reference to the PaymentView, so nothing runs once the view is gone, and
 * registers Handler messages with the view when it is constructed. When the view sends one of
 * these messages back, the handler saves or reverses the held transaction and then finishes the
 * payment or returns to the dashboard. The held transaction lives in a static field, so it is
 * shared by all instances of one variant until a message clears it.
 */
package com.telbelia.mpos.controller;

import android.os.Handler;
import android.os.Message;

import com.telbelia.mpos.database.DocumentHeaderProvider;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.ServiceScheduler;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.ui.activity.PaymentView;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.sdk.mpos.XPayTransactionState;

import java.lang.ref.WeakReference;
import java.math.BigInteger;

import securetrading.mpos.trust.R;

public interface TransactionCancelHandler {

    void onTransactionCancelled(Transaction transaction);

    void onBackPressed(Transaction transaction);

    class BackCancelHandler implements TransactionCancelHandler {

        /**
         * Weak so the handler does not keep a closed view alive; every entry point returns early
         * once it is cleared.
         */
        private final WeakReference<PaymentView> activityRef;
        private final Handler messageHandler;
        /**
         * Static, so a transaction held by one BackCancelHandler is seen and cleared by every
         * other; it is set before the warning dialog is shown and cleared by each message that
         * finishes.
         */
        private static Transaction pendingTransaction;

        public BackCancelHandler(PaymentView paymentView) {
            activityRef = new WeakReference<>(paymentView);
            // Created on the constructing thread, so handleMessage runs on that thread's looper.
            messageHandler = new BackMessageHandler();
            // messages the payment view sends back to this handler
            paymentView.onMessage(messageHandler.obtainMessage(268435714));
            paymentView.onMessage(messageHandler.obtainMessage(268435713));
            paymentView.onMessage(messageHandler.obtainMessage(268435712));
        }

        private void showWarningDialog(PaymentView pv, int resourceTextMessage, int confirmedMessage) {
            // Builds a yes/no warning from the given text resource and passes confirmedMessage to
            // the dialog; both callers pass 268435714, the code that saves the held transaction.
            ActionDialog alertDialog =
                    ActionDialog.create(pv.getViewContext().getString(R.string.dialog_warning_title), pv.getViewContext()
                                                                                                        .getString(
                                                                                                                resourceTextMessage),
                            0, confirmedMessage, -1, R.string.yes,
                            R.string.no);
            pv.showDialog(alertDialog);
        }

        private void saveTransaction(PaymentView pv, Transaction transaction) {
            // Repeats the callers' non-pending test, so only a transaction that passed it there is
            // ever saved.
            if (transaction != null && !transaction.isPending()) {
                TransactionProvider transactionProvider = new TransactionProvider(pv.getViewContext());
                transactionProvider.save(transaction);
            }
        }

        /**
         * True exactly when the transaction is non-null and not pending, the same test that
         * onTransactionCancelled writes out inline.
         */
        private boolean isUnfinished(Transaction transaction) {
            return (transaction != null && !transaction.isPending());
        }

        @Override
        public void onTransactionCancelled(Transaction transaction) {
            PaymentView pv = activityRef.get();
            if (pv == null) {
                return;
            }

            // Only a non-pending transaction is held for confirmation. Otherwise any held
            // transaction is dropped and the view finishes to the dashboard.
            if (transaction != null && !transaction.isPending()) {
                pendingTransaction = transaction;
                showWarningDialog(pv, R.string.warning_transaction_cancel_text_back,
                        268435714);
            } else {
                pendingTransaction = null;
                pv.finishToDashboard();
            }
        }

        @Override
        public void onBackPressed(Transaction transaction) {
            PaymentView pv = activityRef.get();
            if (pv == null) {
                return;
            }

            // Unlike onTransactionCancelled, the else branch leaves any previously held
            // transaction in place.
            if (isUnfinished(transaction)) {
                pendingTransaction = transaction;
                showWarningDialog(pv, R.string.warning_transaction_cancel_text_back,
                        268435714);
            } else {
                pv.finishToDashboard();
            }
        }

        private class BackMessageHandler extends Handler {

            @Override
            public void handleMessage(Message msg) {
                PaymentView paymentView = activityRef.get();
                if (paymentView == null) {
                    return;
                }

                switch (msg.what) {
                    // This code saves the held transaction and then finishes the payment, while the
                    // next code only clears and finishes the payment.
                    case 268435714:
                        if (pendingTransaction != null) {
                            saveTransaction(paymentView, pendingTransaction);
                        }
                        // fall through
                    case 268435712:
                        // Both the save path and 268435712 clear the held transaction before
                        // finishing, so a later message cannot save it a second time.
                        pendingTransaction = null;
                        paymentView.finishPayment();
                        break;
                    // Saves the held transaction like the first code, but finishes to the
                    // dashboard instead of finishing the payment.
                    case 268435713:
                        if (pendingTransaction != null) {
                            saveTransaction(paymentView, pendingTransaction);
                        }
                        pendingTransaction = null;
                        paymentView.finishToDashboard();
                        break;
                }
            }
        }

    }

    /**
     * Same flow as BackCancelHandler, but a confirmed cancel marks the held transaction for
     * reversal instead of saving it, and a pending transaction picks its exit by state.
     */
    class ReversalCancelHandler implements TransactionCancelHandler {

        private final WeakReference<PaymentView> activityRef;
        private final Handler messageHandler;
        /**
         * Static and separate from BackCancelHandler's field; here it is set inside
         * showWarningDialog rather than by the callers.
         */
        private static Transaction pendingTransaction;

        public ReversalCancelHandler(PaymentView paymentView) {
            activityRef = new WeakReference<>(paymentView);
            messageHandler = new ReversalMessageHandler();
            // messages the payment view sends back to this handler
            paymentView.onMessage(messageHandler.obtainMessage(268435714));
            paymentView.onMessage(messageHandler.obtainMessage(268435712));
            paymentView.onMessage(messageHandler.obtainMessage(268435713));
        }

        /**
         * Sets the REVERSAL state and the reversal flag, clears the header's document number and
         * writes the header and then the transaction back, then schedules the reversal alarm with
         * argument 0.
         */
        private void reverseTransaction(PaymentView pv, Transaction transaction) {
            if (transaction != null && !transaction.isPending()) {
                TransactionProvider transactionProvider = new TransactionProvider(pv.getViewContext());
                transaction.setState(XPayTransactionState.REVERSAL);
                transaction.setReversal(true);

                if (transaction.getDocumentHeader() != null) {
                    // The cast gives the null argument the BigInteger type, which settles overload
                    // resolution if setDocumentNumber has several overloads.
                    transaction.getDocumentHeader().setDocumentNumber((BigInteger) null);
                    new DocumentHeaderProvider(pv.getViewContext()).update(transaction.getDocumentHeader());
                }

                transactionProvider.update(transaction);
                ServiceScheduler.getInstance().scheduleReversalAlarm(pv.getViewContext(), 0);
            }
        }

        private void showWarningDialog(PaymentView pv, Transaction transaction, int resourceTextMessage,
                int confirmedMessage) {
            // Holding the transaction here means every dialog shown by this handler arms the
            // reversal for the confirm code; both callers pass a non-null, non-pending
            // transaction.
            pendingTransaction = transaction;
            ActionDialog alertDialog =
                    ActionDialog.create(pv.getViewContext().getString(R.string.dialog_warning_title), pv.getViewContext()
                                                                                                        .getString(
                                                                                                                resourceTextMessage),
                            0, confirmedMessage, -1, R.string.yes,
                            R.string.no);
            pv.showDialog(alertDialog);
        }

        @Override
        public void onTransactionCancelled(Transaction transaction) {
            PaymentView pv = activityRef.get();
            if (pv == null) {
                return;
            }

            if (transaction != null && !transaction.isPending()) {
                showWarningDialog(pv, transaction, R.string.warning_transaction_cancel_text_back,
                        268435714);
            } else {
                pendingTransaction = null;
                // A pending APPROVED transaction finishes to the dashboard; a null transaction or
                // any other state finishes the payment.
                if (transaction != null && transaction.getState() == XPayTransactionState.APPROVED) {
                    pv.finishToDashboard();
                } else {
                    pv.finishPayment();
                }
            }
        }

        @Override
        public void onBackPressed(Transaction transaction) {
            PaymentView pv = activityRef.get();
            if (pv == null) {
                return;
            }

            // Unlike onTransactionCancelled, a pending or null transaction always finishes to the
            // dashboard, whatever its state.
            if (transaction != null && !transaction.isPending()) {
                showWarningDialog(pv, transaction, R.string.warning_transaction_cancel_text_back,
                        268435714);
            } else {
                pendingTransaction = null;
                pv.finishToDashboard();
            }
        }

        private class ReversalMessageHandler extends Handler {

            @Override
            public void handleMessage(Message msg) {
                PaymentView paymentView = activityRef.get();
                if (paymentView == null) {
                    return;
                }

                // Same dispatch as BackMessageHandler with reverseTransaction in place of
                // saveTransaction: 268435714 reverses and then falls through to finish the
                // payment, while 268435713 reverses and returns to the dashboard.
                switch (msg.what) {
                    case 268435714:
                        if (pendingTransaction != null) {
                            reverseTransaction(paymentView, pendingTransaction);
                        }
                        // fall through
                    case 268435712:
                        pendingTransaction = null;
                        paymentView.finishPayment();
                        break;
                    case 268435713:
                        if (pendingTransaction != null) {
                            reverseTransaction(paymentView, pendingTransaction);
                        }
                        pendingTransaction = null;
                        paymentView.finishToDashboard();
                        break;
                }
            }
        }
    }

    /**
     * Never changes a transaction. A non-pending one only gets a warning dialog without a confirm
     * code, and only the finish-payment and finish-to-dashboard codes are registered.
     */
    class EftCancelHandler implements TransactionCancelHandler {

        /**
         * Weak for the same reason as in the other variants; each entry point and the message
         * handler return early once the view is gone.
         */
        private final WeakReference<PaymentView> activityRef;
        private final Handler messageHandler;

        public EftCancelHandler(PaymentView paymentView) {
            activityRef = new WeakReference<>(paymentView);
            messageHandler = new EftMessageHandler();
            // messages the payment view sends back to this handler
            paymentView.onMessage(messageHandler.obtainMessage(268435712));
            paymentView.onMessage(messageHandler.obtainMessage(268435713));
        }

        @Override
        public void onTransactionCancelled(Transaction transaction) {
            PaymentView pv = activityRef.get();
            if (pv == null) {
                return;
            }

            // A null transaction does nothing here, whereas onBackPressed finishes to the
            // dashboard for null.
            if (transaction != null) {
                if (!transaction.isPending()) {
                    ActionDialog alertDialog = ActionDialog.create(
                            pv.getViewContext().getString(R.string.dialog_warning_title),
                            pv.getViewContext().getString(R.string.warning_transaction_cancel_use_eft),
                            0);
                    pv.showDialog(alertDialog);
                } else {
                    // For a pending transaction, APPROVED finishes to the dashboard and any other
                    // state finishes the payment.
                    if (transaction.getState() == XPayTransactionState.APPROVED) {
                        pv.finishToDashboard();
                    } else {
                        pv.finishPayment();
                    }
                }
            }
        }

        @Override
        public void onBackPressed(Transaction transaction) {
            PaymentView pv = activityRef.get();
            if (pv == null) {
                return;
            }

            // Same non-pending test as onTransactionCancelled, but a null or pending transaction
            // finishes to the dashboard regardless of its state.
            if (transaction != null && !transaction.isPending()) {
                ActionDialog alertDialog = ActionDialog.create(
                        pv.getViewContext().getString(R.string.dialog_warning_title),
                        pv.getViewContext().getString(R.string.warning_transaction_cancel_use_eft),
                        0);
                pv.showDialog(alertDialog);
            } else {
                pv.finishToDashboard();
            }
        }

        private class EftMessageHandler extends Handler {

            @Override
            public void handleMessage(Message msg) {
                PaymentView paymentView = activityRef.get();
                if (paymentView == null) {
                    return;
                }

                // This variant holds no transaction, so each code only finishes the view.
                switch (msg.what) {
                    case 268435712:
                        paymentView.finishPayment();
                        break;
                    case 268435713:
                        paymentView.finishToDashboard();
                        break;
                }
            }
        }
    }

}
