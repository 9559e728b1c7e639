/*
 * Declares what a payment screen must offer the payment flow: returning a result to an API caller,
 * showing dialogs and receipts, sending cloud transaction events and receipt tasks, managing
 * location listeners and ending the payment. It extends ResultCallback, so results that dialogs
 * send through the host activity reach whichever class implements it.
 */
package com.telbelia.mpos.ui.activity;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.telbelia.mpos.cloud.TransactionEventParcel;
import com.telbelia.mpos.kooperativa.KnzReceiptTask;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.payment.BasePaymentActivity;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.sdk.mpos.XPayTransactionType;

import java.util.EnumSet;

public interface PaymentView extends ResultCallback {

    /**
     * Groups SALE, REFUND and VOID. As an interface field it is implicitly public, static and
     * final, so the field itself cannot be reassigned.
     */
    EnumSet<XPayTransactionType> TRANSACTION_TYPES = EnumSet.of(XPayTransactionType.SALE, XPayTransactionType.REFUND,
            XPayTransactionType.VOID);

    void returnApiResult(int actionId, Transaction transaction);

    void showDialog(AppCompatDialogFragment dialog);

    void sendCloudTransactionEvent(TransactionEventParcel xPayEvent);

    void sendKooperativaReceipt(KnzReceiptTask task);

    void setTransaction(Transaction transaction);

    void showReceipt(TransactionReceipt txReceipt);

    void addLocationListener(BasePaymentActivity.PaymentLocationListener locationListener);

    void removeLocationListener(BasePaymentActivity.PaymentLocationListener locationListener);

    boolean isCalledByApi();

    void shareReceipt();

    void printReceipt();

    void finishPayment();

    void finishToDashboard();

    interface PaymentListener {

        void onConfirm();

        void onCancel();
    }

    Context getViewContext();
}
