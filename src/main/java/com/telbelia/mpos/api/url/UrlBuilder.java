/*
 * Builds the reply Uri for the calling app on top of a base Uri. Every query-parameter name comes
 * from the given UrlParamSet, so the same calls serve each protocol. Callers append values one by
 * one and finish with buildValidUri, which requires one of the three state appends to have run
 * first.
 */
package com.telbelia.mpos.api.url;

import android.net.Uri;

import com.telbelia.mpos.util.StringUtils;

/**
 * Builds URI and appends all the parameters required
 */
@SuppressWarnings("unused")
class UrlBuilder {

    private final Uri.Builder builder;
    private final UrlParamSet protocol;

    UrlBuilder(Uri baseUrl, UrlParamSet urlParamSet) {
        this.protocol = urlParamSet;
        builder = baseUrl.buildUpon();
    }

    // appends the parameter only when the protocol's key is not empty
    private void appendIfNotEmpty(String key, String value) {
        if (!StringUtils.isEmpty(key))
            builder.appendQueryParameter(key, value);
    }

    void appendDefaultMandatory() {
        // Sets the state parameter to the protocol's error status; appendAlternateMandatory and
        // appendMandatoryValue write the same parameter with other values.
        builder.appendQueryParameter(protocol.getStateParam(), protocol.getErrorStatus());
    }

    void appendAlternateMandatory() {
        builder.appendQueryParameter(protocol.getStateParam(), protocol.getBusyStatus());
    }

    void appendMandatoryValue(String value) {
        builder.appendQueryParameter(protocol.getStateParam(), value);
    }

    void appendIntValue(int value) {
        builder.appendQueryParameter(protocol.getResponseCodeParam(), String.valueOf(value));
    }

    void appendKeyValue(String key) {
        // Writes the given value under the protocol's amount parameter.
        builder.appendQueryParameter(protocol.getAmountParam(), key);
    }

    void appendId(String value) {
        builder.appendQueryParameter(protocol.getPaymentIdParam(), value);
    }

    void appendCurrencyCode(String value) {
        appendIfNotEmpty(protocol.getCurrencyParam(), value);
    }

    void appendReferenceNumber(String value) {
        builder.appendQueryParameter(protocol.getVariableSymbolParam(), value);
    }

    void appendPaymentMethod(String value) {
        builder.appendQueryParameter(protocol.getMethodParam(), value);
    }

    /**
     * Writes the value under the transaction-id parameter, skipped when the protocol defines no
     * such name.
     */
    void appendTransactionId(String paymentId) {
        appendIfNotEmpty(protocol.getTransactionIdParam(), paymentId);
    }

    void appendBatchNumber(String value) {
        appendIfNotEmpty(protocol.getBatchNumberParam(), value);
    }

    void appendAuthId(String value) {
        appendIfNotEmpty(protocol.getAuthIdParam(), value);
    }

    void appendPanNumber(String value) {
        appendIfNotEmpty(protocol.getPanParam(), value);
    }

    void appendAccountCode(String value) {
        appendIfNotEmpty(protocol.getAccountCodeParam(), value);
    }

    void appendDateTime(String value) {
        appendIfNotEmpty(protocol.getDateTimeParam(), value);
    }

    void appendCardType(String value) {
        appendIfNotEmpty(protocol.getCardTypeParam(), value);
    }

    void appendPaymentType(String value) {
        appendIfNotEmpty(protocol.getPaymentTypeParam(), value);
    }

    Uri buildValidUri() {
        Uri uri = builder.build();
        // appendQueryParameter adds rather than replaces, so two state appends leave two values
        // and getQueryParameter sees only the first. With no state append the build throws.
        if (uri.getQueryParameter(protocol.getStateParam()) == null) {
            throw new IllegalStateException("Cannot build valid uri. Uri " + uri + " does not contain mandatory parameter " + protocol.getStateParam());
        }
        return uri;
    }
}
