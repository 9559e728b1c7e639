/*
 * Reversal strategy for card payments. It finds a stored, approved card transaction by the payment
 * id given at construction and uses that transaction's card payment id as its label. It also
 * builds the intent that carries the reversal out through the card payment screen.
 */
package com.telbelia.mpos.reversal;

import android.content.Context;
import android.content.Intent;

import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.card.PaymentCardActivity;

import securetrading.mpos.trust.R;

class CardReverseController implements ReverseController {

    private final String eftId;

    CardReverseController(String eftId) {
        this.eftId = eftId;
    }

    @Override
    public Intent createIntent(Context context, Transaction transaction, Transaction reversedTransaction, TransactionRequest transactionRequest) {
        return new Intent(context, PaymentCardActivity.class)
                .putExtra("transactionIdDb", reversedTransaction.getId())
                .putExtra("reverseId", transaction.getPaymentIdCard())
                .putExtra("title", R.string.transaction_reverse)
                .putExtra("transaction_request", transactionRequest);
    }

    @Override
    public Transaction findTransaction(TransactionProvider repository) {
        // Returns null both when no transaction has this card payment id and when the one found is
        // not an approved card payment, so the model reports no transaction in either case.
        Transaction trx = repository.findByCardPaymentId(eftId);
        if (trx != null && trx.isApprovedCard(repository)) {
            return trx;
        }
        return null;
    }

    @Override
    public String getReversalId(Transaction transaction) {
        return transaction.getPaymentIdCard();
    }

    @Override
    public String toString() {
        return "CardReverseController{" +
                "eftId='" + eftId + '\'' +
                '}';
    }
}
