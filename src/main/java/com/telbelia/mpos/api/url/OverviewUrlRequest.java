/*
 * Wraps a transaction request with an empty URI and opens the sale overview screen for it. Only
 * buildIntent is supported; the transaction-based methods throw.
 */
package com.telbelia.mpos.api.url;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.overview.NewOverviewActivity;
import com.telbelia.mpos.overview.TransactionOptions;

import securetrading.mpos.trust.R;

public final class OverviewUrlRequest extends ApiTransactionRequest {

    public OverviewUrlRequest(TransactionRequest transactionRequest) {
        super(transactionRequest, Uri.EMPTY);
    }

    @Override
    Intent buildIntent(Context context) {
        // The discount is hidden, and the call is marked as not coming from the API, unlike
        // SaleUrlRequest, which passes its own flag.
        TransactionOptions.TransactionOptionsBuilder builder = new TransactionOptions.TransactionOptionsBuilder()
                .withTransactionType(getTransactionType())
                .withTitleId(getTitleResId())
                .withHideDiscount(true)
                .withCalledByApi(false)
                .withTransactionRequest(getTransactionParams());

        // A request with a reference locks the variable symbol field, so the user cannot change
        // the supplied value.
        if (hasReference()) {
            builder.withVariableSymbolNotEditable(true);
        }

        return NewOverviewActivity.createIntent(context, builder.build());
    }

    @Override
    Intent buildIntentForTransaction(Context context, Transaction transaction) {
        // Callers must use buildIntent instead, because this request never creates a transaction
        // and createTransaction also throws.
        throw new UnsupportedOperationException("createPaymentIntent not supported by " + this.getClass().getSimpleName());
    }

    @Override
    boolean requiresTerminal() {
        return false;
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
        return R.string.dashboard_sale;
    }

}
