/*
 * Parses a reversal URL. Construction checks for a non-empty transaction ID and, when required, a
 * back URL; the constructor always requires the back URL. buildRequest then wraps a card void
 * request, with that ID and back URL, in a ReversalUrlRequest.
 */
package com.telbelia.mpos.api.url;

import android.net.Uri;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayTransactionType;

import java.util.Collections;
import java.util.Set;

class VoidUrlParser extends BaseUrlRequest {

    VoidUrlParser(Uri uri, UrlParamSet config) throws InvalidRequestApiException {
        super(uri, config, true);
    }

    private String getTransactionId() {
        return uri.getQueryParameter(config.getTransactionIdParam());
    }

    private void checkTransactionId(String transactionIdString) throws InvalidRequestApiException {
        // Presence of the name is not enough: a parameter given with no value passes the name
        // check in validateBackUrl but fails here.
        if (StringUtils.isEmpty(transactionIdString)) {
            throw new InvalidRequestApiException("Transaction ID supplied in the uri " + uri + " ('" + transactionIdString + "') is empty");
        }
    }

    @Override
    public void validateBackUrl(boolean withBackUrl) throws InvalidRequestApiException {
        Set<String> availableQueryParameters = uri.getQueryParameterNames();

        // The ID is checked before the back URL, so a URL missing both reports the ID.
        if (!availableQueryParameters.contains(config.getTransactionIdParam())) {
            throw new InvalidRequestApiException("Url " + uri + " does not contain parameter " + config.getTransactionIdParam());
        }
        checkTransactionId(uri.getQueryParameter(config.getTransactionIdParam()));

        if (withBackUrl && !availableQueryParameters.contains(config.getBackUrlParam())) {
            throw new InvalidRequestApiException("Url " + uri + " does not contain parameter " + config.getBackUrlParam());
        }
    }

    @Override
    public ApiTransactionRequest buildRequest(boolean alternate) {
        Uri backUri = getBackUrl();
        TransactionRequest trParams = new TransactionRequest(XPayTransactionType.VOID, GoogleAnalyticsEvents.PaymentType.UNSPECIFIED, PaymentMethodEnum.CARD, Collections.emptySet());
        // The ID is read again from the URI rather than stored, which works because the final uri
        // field always holds the same immutable Uri.
        return new ReversalUrlRequest(trParams, backUri, getTransactionId());
    }

}
