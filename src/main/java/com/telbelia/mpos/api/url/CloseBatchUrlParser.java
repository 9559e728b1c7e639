/*
 * Parses a close-batch URL. Its only check is that the back URL parameter is present when
 * required, and buildRequest wraps a card close-batch request together with that back URL.
 */
package com.telbelia.mpos.api.url;

import android.net.Uri;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.sdk.mpos.XPayTransactionType;

import java.util.Collections;

class CloseBatchUrlParser extends BaseUrlRequest {

    CloseBatchUrlParser(Uri uri, UrlParamSet config) throws InvalidRequestApiException {
        super(uri, config, true);
    }

    @Override
    public void validateBackUrl(boolean withBackUrl) throws InvalidRequestApiException {
        // Only the parameter name is checked, so a back URL parameter with an empty value passes
        // here.
        if (withBackUrl && !uri.getQueryParameterNames().contains(config.getBackUrlParam())) {
            throw new InvalidRequestApiException("Url " + uri + " does not contain parameter " + config.getBackUrlParam());
        }
    }

    @Override
    public ApiTransactionRequest buildRequest(boolean alternate) {
        Uri backUri = getBackUrl();
        // No amount, currency or reference is set on this request, and the payment method is fixed
        // to card.
        TransactionRequest trParams = new TransactionRequest(XPayTransactionType.CLOSE_BATCH, GoogleAnalyticsEvents.PaymentType.UNSPECIFIED, PaymentMethodEnum.CARD, Collections.emptySet());
        return new CloseBatchOverviewRequest(trParams, backUri);
    }

}
