/*
 * Checks that a card payment may start and, if so, builds and stores the card transaction that the
 * card payment screen then runs. startPayment applies its checks in a fixed order: app blocked for
 * this transaction type, terminal not connected, terminal busy. The first check that fails returns
 * a PaymentResult holding a dialog instead of a transaction. Once past them, it may start a
 * background device-state check, records the payment description, marks the request as a card
 * payment, builds the transaction through TransactionFactory, and persists its document header and
 * then the transaction. getIntent later passes that stored transaction's id and the request to
 * PaymentCardActivity.
 */
package com.telbelia.mpos.payment;

import android.content.Context;
import android.content.Intent;

import com.telbelia.mpos.api.device.BlockCheckListener;
import com.telbelia.mpos.controller.ExternalTerminalController;
import com.telbelia.mpos.database.DocumentHeaderProvider;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.DeviceBlockChecker;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.cloud.model.NextDocumentNumbers;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.card.PaymentCardActivity;
import com.telbelia.mpos.util.TransactionFactory;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.EnumSet;

class CardPaymentHandler implements PaymentHandler {

    private static final String TAG = Log2.shortTagOf(CardPaymentHandler.class);
    /**
     * Only SALE and REFUND are stopped while the app is blocked; any other transaction type goes
     * on to the terminal checks.
     */
    private static final EnumSet<XPayTransactionType> BLOCKED_TRANSACTION_TYPES = EnumSet
            .of(XPayTransactionType.SALE, XPayTransactionType.REFUND);

    @Override
    public Intent getIntent(Context context, TransactionRequest request, Transaction transaction, int titleId) {
        // The "title" extra carries the title resource id, not a text.
        return new Intent(context, PaymentCardActivity.class)
                .putExtra("transactionIdDb", transaction.getId())
                .putExtra("transaction_request", request)
                .putExtra("title", titleId);
    }

    @Override
    public PaymentResult startPayment(Context context, TransactionRequest request, PaymentDialogs dialogs) {
        // The block check runs first, so a blocked app shows the blocked dialog even when the
        // terminal is also disconnected or busy.
        if (AppPreferences.getInstance().isSmartPosBlocked() && BLOCKED_TRANSACTION_TYPES.contains(request.type)) {
            Log2.warn(TAG, "Application is blocked. Showing warning. Transaction of type '" + request.type + "' cannot continue");
            return new PaymentResult(dialogs.getBlockedDialog(context));
        }

        // Any status other than CONNECTED counts as not connected; the ICMP device type gets a
        // separate unsupported-terminal dialog in place of the not-connected one.
        if (ExternalDeviceMonitor.getInstance().getExternalDeviceState().status != XPayExternalDeviceStatus.CONNECTED) {
            Log2.warn(TAG, "Terminal is not connected, waiting for its connection");
            if (AppPreferences.getInstance().isIcmpDeviceType()) {
                return new PaymentResult(dialogs.unsupportedTerminalDialog(context));
            } else {
                return new PaymentResult(dialogs.notConnectedDialog(context));
            }
        }

        // Either flag alone stops the payment, and both values are logged; the label
        // isTerminalServiceBusy carries the keep-awake flag.
        if (ExternalDeviceMonitor.getInstance().isTerminalBusy() || ExternalTerminalController.getInstance().isKeepAwake()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("isTerminalServiceBusy=").append(ExternalTerminalController.getInstance().isKeepAwake()).append(" ");
            stringBuilder.append("isTerminalBusy=").append(ExternalDeviceMonitor.getInstance().isTerminalBusy());
            Log2.warn(TAG, "Terminal is busy, unable to start card transaction action! " + stringBuilder.toString());
            return new PaymentResult(dialogs.busyDialog(context));
        }

        // The device check is started with a null listener and its outcome is not awaited, so the
        // payment goes on regardless of what it reports.
        if (DeviceBlockChecker.needsUpdateNotice()) {
            Log2.debug(TAG, "Doing a DeviceApi request in the background to check state of the app.");
            DeviceBlockChecker.sendDeviceApiCheck((BlockCheckListener) null);
        }

        // The description is recorded before the transaction is built, so it is kept even when
        // building the document header fails.
        AppPreferences.getInstance().addPaymentDescription(request);

        // The method is set on the request before the transaction is built from that request.
        request.setPaymentMethod(PaymentMethodEnum.CARD);
        try {
            Transaction transaction = createTransaction(context, request);

            // The document header row is created before the transaction row that refers to it.
            new DocumentHeaderProvider(context).create(transaction.getDocumentHeader());

            TransactionProvider transactionProvider = new TransactionProvider(context);
            transactionProvider.create(transaction);

            return new PaymentResult(transaction);
        } catch (TransactionFactory.DocumentHeaderException e) {
            return new PaymentResult(dialogs.getErrorDialog(context));
        }
    }

    /**
     * Builds in three steps: a base transaction from the VAT total, type and variable symbol;
     * card-specific initialisation; then the receipt header, numbered through NextDocumentNumbers
     * over a fresh DocumentHeaderProvider and using the request's amount calculator, payment
     * config builder and original document number.
     */
    private Transaction createTransaction(Context context, TransactionRequest request) throws TransactionFactory.DocumentHeaderException {
        Transaction transaction = TransactionFactory.createTransaction(context, request, request.getSelectedPaymentConfig().getVatTotal(), request.type, request.getVariableSymbol());
        transaction = TransactionFactory.initCardTransaction(transaction);
        transaction = TransactionFactory.buildReceiptHeader(transaction, new NextDocumentNumbers(new DocumentHeaderProvider(context)),
                request.getAmountCalculator(), request.getSelectedPaymentConfigBuilder(), request.getOriginalDocumentNumber());
        return transaction;
    }

    @Override
    public boolean requiresNetwork() {
        // Card payments run over the external terminal, so no network check is asked for here.
        return false;
    }
}
