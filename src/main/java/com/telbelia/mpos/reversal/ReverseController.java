/*
 * Per-payment-method strategy that ReverseModel uses to find the transaction to reverse, label it
 * for display and build the intent that carries out the reversal.
 */
package com.telbelia.mpos.reversal;

import android.content.Context;
import android.content.Intent;

import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;

interface ReverseController {

    Intent createIntent(Context context, Transaction transaction, Transaction reversedTransaction, TransactionRequest transactionRequest);

    Transaction findTransaction(TransactionProvider repository);

    String getReversalId(Transaction trx);
}
