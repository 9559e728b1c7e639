/*
 * Starts a close-batch run from the URL API. createTransaction builds and stores the close-batch
 * transaction, then buildIntentForTransaction checks the external device and opens the card
 * payment screen for it. buildIntent is unsupported, so callers must take this two-step path, as
 * ResponseUrlBuilder.startTransaction does.
 */
package com.telbelia.mpos.api.url;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telbelia.mpos.dashboard.DefaultDialogProvider;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.helpers.TerminalTransactionFactory;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.card.PaymentCardActivity;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;

import securetrading.mpos.trust.R;

final class CloseBatchOverviewRequest extends ApiTransactionRequest {

    /**
     * Created on first use by getDialogProvider and reused after that.
     */
    private DefaultDialogProvider dialogProvider;


    CloseBatchOverviewRequest(TransactionRequest transactionRequest, Uri uri) {
        super(transactionRequest, uri);
    }

    private void checkPaymentsEnabled(Transaction transaction) throws ApiException {
        // The check comes from the transaction's own payment method, so close batch is refused
        // when that method is disabled.
        if (!transaction.getPaymentMethod().createChecker().isEnabled()) {
            throw new ApiException(transaction.getPaymentMethod() + " payments are not enabled", false);
        }
    }

    private DefaultDialogProvider getDialogProvider() {
        if (dialogProvider == null) {
            dialogProvider = new DefaultDialogProvider();
        }
        return dialogProvider;
    }

    private boolean isDeviceConnected() {
        return ExternalDeviceMonitor.getInstance().getExternalDeviceState().status == XPayExternalDeviceStatus.CONNECTED;
    }

    private boolean isReaderReady() {
        // True means the terminal is busy, which blocks the transaction in
        // buildIntentForTransaction.
        return ExternalDeviceMonitor.getInstance().isTerminalBusy();
    }

    @Override
    Intent buildIntent(Context context) {
        throw new UnsupportedOperationException("createOverviewIntent not supported by " + this.getClass().getSimpleName());
    }

    @Override
    Intent buildIntentForTransaction(Context context, Transaction transaction) throws CannotStartTransactionNowException {
        // Device checks run before anything is built. With no connection, the ICMP device-type
        // preference picks which dialog is shown. A busy terminal gives the busy dialog, and that
        // is the only case that passes true to the exception.
        if (!isDeviceConnected()) {
            if (AppPreferences.getInstance().isIcmpDeviceType()) {
                throw new CannotStartTransactionNowException(false, getDialogProvider().unsupportedTerminalDialog(context));
            } else {
                throw new CannotStartTransactionNowException(false, getDialogProvider().notConnectedDialog(context));
            }
        }
        if (isReaderReady()) {
            throw new CannotStartTransactionNowException(true, getDialogProvider().busyDialog(context));
        }

        TransactionRequest transactionRequest = getTransactionParams();

        Intent intent = new Intent(context, PaymentCardActivity.class);
        // The extras tell PaymentCardActivity that the call came from the API and which stored
        // transaction to use, by its database id.
        intent.putExtra("called_by_api", true);
        intent.putExtra("transaction_request", transactionRequest);
        intent.putExtra("hide_share_button", false);
        intent.putExtra("transactionIdDb", transaction.getId());
        intent.putExtra("title", R.string.close_batch);
        return intent;
    }

    @Override
    boolean requiresTerminal() {
        return false;
    }

    @Override
    Transaction createTransaction(Context context) throws ApiException {
        Transaction transaction = TerminalTransactionFactory.getInstance().createCloseBatch();
        // The check runs before saving, so a disabled method leaves nothing in the database.
        checkPaymentsEnabled(transaction);
        TransactionProvider tp = new TransactionProvider(context);
        long id = tp.create(transaction);
        // Any returned id other than 1 is treated as a failed save and aborts with ApiException.
        if (id != 1) {
            throw new ApiException("Could not save transaction to DB. Transaction " + transaction, false);
        }
        return transaction;
    }

    @Override
    boolean showsOverview() {
        return false;
    }

    @Override
    int getTitleResId() {
        return R.string.close_batch;
    }

}
