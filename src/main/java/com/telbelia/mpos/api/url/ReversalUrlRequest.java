/*
 * A URL API reversal of one card transaction, identified by its ID. buildIntent opens the reverse
 * screen directly, while the transaction-creating methods throw.
 */
package com.telbelia.mpos.api.url;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.reversal.ReverseActivity;

import securetrading.mpos.trust.R;

final class ReversalUrlRequest extends ApiTransactionRequest {

    /**
     * Read from the request URL by VoidUrlParser, which has already checked that it is non-empty.
     */
    private final String transactionId;


    ReversalUrlRequest(TransactionRequest transactionRequest, Uri uri, String transactionId) {
        super(transactionRequest, uri);
        this.transactionId = transactionId;
    }

    @Override
    Intent buildIntent(Context context) {
        // The payment method is fixed to card, matching the card request built by VoidUrlParser.
        return ReverseActivity.createIntent(context, PaymentMethodEnum.CARD, transactionId, true);
    }

    @Override
    Intent buildIntentForTransaction(Context context, Transaction transaction) {
        throw new UnsupportedOperationException("createPaymentIntent not supported by " + this.getClass().getSimpleName());
    }

    @Override
    boolean requiresTerminal() {
        // True here, unlike close batch and overview, so ResponseUrlBuilder.canStart reports true
        // for reversals.
        return true;
    }

    @Override
    Transaction createTransaction(Context context) {
        throw new UnsupportedOperationException("prepareTransaction not supported by " + this.getClass().getSimpleName());
    }

    @Override
    boolean showsOverview() {
        return false;
    }

    @Override
    int getTitleResId() {
        return R.string.transaction_reverse;
    }

}
