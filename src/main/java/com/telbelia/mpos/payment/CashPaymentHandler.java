/*
 * Builds and stores a cash transaction for the cash payment screen, with none of the blocked,
 * terminal or network checks the card path makes. startPayment records the payment description,
 * marks the request as cash, builds the transaction and persists its document header and then the
 * transaction. It returns either that transaction or, when the header can't be built, the error
 * dialog. getIntent passes the stored transaction's id, the request and the title resource id to
 * PaymentCashActivity.
 */
package com.telbelia.mpos.payment;

import android.content.Context;
import android.content.Intent;

import com.telbelia.mpos.cloud.model.NextDocumentNumbers;
import com.telbelia.mpos.database.DocumentHeaderProvider;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.cash.PaymentCashActivity;
import com.telbelia.mpos.util.TransactionFactory;
import com.telbelia.sdk.mpos.util.Log2;

class CashPaymentHandler implements PaymentHandler {

    private static final String TAG = Log2.shortTagOf(CashPaymentHandler.class);

    @Override
    public Intent getIntent(Context context, TransactionRequest request, Transaction transaction, int titleId) {
        return new Intent(context, PaymentCashActivity.class)
                .putExtra("transactionIdDb", transaction.getId())
                .putExtra("transaction_request", request)
                .putExtra("title", titleId);
    }

    @Override
    public PaymentResult startPayment(Context context, TransactionRequest request, PaymentDialogs dialogs) {
        // Recorded before the transaction is built, so the description stays stored even when the
        // header step fails.
        AppPreferences.getInstance().addPaymentDescription(request);

        request.setPaymentMethod(PaymentMethodEnum.CASH);
        try {
            Transaction transaction = createTransaction(context, request);

            new DocumentHeaderProvider(context).create(transaction.getDocumentHeader());

            TransactionProvider transactionProvider = new TransactionProvider(context);
            transactionProvider.create(transaction);

            return new PaymentResult(transaction);
        } catch (TransactionFactory.DocumentHeaderException e) {
            return new PaymentResult(dialogs.getErrorDialog(context));
        }
    }

    private Transaction createTransaction(Context context, TransactionRequest request) throws TransactionFactory.DocumentHeaderException {
        Transaction transaction = TransactionFactory.createTransaction(context, request, request.getSelectedPaymentConfig().getVatTotal(), request.type,
                request.getVariableSymbol());
        // The cash-specific initialisation needs the context, unlike the card variant.
        transaction = TransactionFactory.initCashTransaction(context, transaction);
        transaction = TransactionFactory.buildReceiptHeader(transaction, new NextDocumentNumbers(new DocumentHeaderProvider(context)),
                request.getAmountCalculator(), request.getSelectedPaymentConfigBuilder(), request.getOriginalDocumentNumber());
        return transaction;
    }

    @Override
    public boolean requiresNetwork() {
        // Cash needs neither network nor terminal.
        return false;
    }
}
