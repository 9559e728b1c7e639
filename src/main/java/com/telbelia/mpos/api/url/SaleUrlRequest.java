/*
 * A sale request from the URL API. Its buildIntent opens the overview screen with the parsed
 * amount, currency, email and reference. Two flags set by SaleUrlParser decide whether the
 * overview is shown and whether the call is marked as coming from the API. The
 * transaction-creating methods throw.
 */
package com.telbelia.mpos.api.url;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.overview.NewOverviewActivity;
import com.telbelia.mpos.overview.TransactionOptions;
import com.telbelia.mpos.util.StringUtils;

import securetrading.mpos.trust.R;

final class SaleUrlRequest extends ApiTransactionRequest {

    /**
     * Set from the URL's API version match and returned by showsOverview.
     */
    private final boolean showOverview;
    /**
     * Fed from the alternate flag given to SaleUrlParser.buildRequest.
     */
    private final boolean calledByApi;


    SaleUrlRequest(TransactionRequest transactionRequest, Uri uri, boolean showOverview, boolean calledByApi) {
        super(transactionRequest, uri);
        this.showOverview = showOverview;
        this.calledByApi = calledByApi;
    }

    @Override
    Intent buildIntent(Context context) {
        TransactionRequest transactionRequest = getTransactionParams();
        TransactionOptions.TransactionOptionsBuilder builder = new TransactionOptions.TransactionOptionsBuilder()
                .withTransactionType(transactionRequest.type)
                .withTitleId(getTitleResId())
                .withHideDiscount(true)
                .withCalledByApi(calledByApi)
                .withTransactionRequest(transactionRequest);
        // A reference supplied in the URL is locked, so the user cannot edit it in the overview.
        if (!StringUtils.isEmpty(transactionRequest.getVariableSymbol())) {
            builder.withVariableSymbolNotEditable(true);
        }

        return NewOverviewActivity.createIntent(context, builder.build());
    }

    @Override
    Intent buildIntentForTransaction(Context context, Transaction transaction) {
        throw new UnsupportedOperationException("createPaymentIntent not supported by " + this.getClass().getSimpleName());
    }

    @Override
    boolean requiresTerminal() {
        // ResponseUrlBuilder.canStart returns this value.
        return true;
    }

    @Override
    Transaction createTransaction(Context context) {
        throw new UnsupportedOperationException("prepareTransaction not supported by " + this.getClass().getSimpleName());
    }

    @Override
    boolean showsOverview() {
        return showOverview;
    }

    @Override
    int getTitleResId() {
        return R.string.dashboard_sale;
    }

}
