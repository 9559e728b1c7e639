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

    /**
     * The status parameter is mandatory, so at least one status appender must run before
     * buildValidUri.
     */
    void appendDefaultMandatory() {
        builder.appendQueryParameter(protocol.status(), protocol.errorState());
    }

    void appendAlternateMandatory() {
        builder.appendQueryParameter(protocol.status(), protocol.busyState());
    }

    /**
     * Status appenders add the key unconditionally. Repeated calls add duplicate keys, and
     * getQueryParameter reads the first one.
     */
    void appendMandatoryValue(String value) {
        builder.appendQueryParameter(protocol.status(), value);
    }

    void appendIntValue(int value) {
        builder.appendQueryParameter(protocol.responseCode(), String.valueOf(value));
    }

    void appendKeyValue(String key) {
        builder.appendQueryParameter(protocol.amount(), key);
    }

    void appendId(String value) {
        builder.appendQueryParameter(protocol.id(), value);
    }

    /**
     * Fields routed through appendIfNotEmpty are dropped when the protocol has no key for them,
     * even if a value is present.
     */
    void appendCurrencyCode(String value) {
        appendIfNotEmpty(protocol.currencyCode(), value);
    }

    void appendReferenceNumber(String value) {
        builder.appendQueryParameter(protocol.referenceNumber(), value);
    }

    void appendPaymentMethod(String value) {
        builder.appendQueryParameter(protocol.paymentMethod(), value);
    }

    void appendTransactionId(String paymentId) {
        appendIfNotEmpty(protocol.transactionId(), paymentId);
    }

    void appendBatchNumber(String value) {
        appendIfNotEmpty(protocol.batchNumber(), value);
    }

    void appendAuthId(String value) {
        appendIfNotEmpty(protocol.authId(), value);
    }

    void appendPanNumber(String value) {
        appendIfNotEmpty(protocol.panNumber(), value);
    }

    void appendAccountCode(String value) {
        appendIfNotEmpty(protocol.accountCode(), value);
    }

    void appendDateTime(String value) {
        appendIfNotEmpty(protocol.dateTime(), value);
    }

    void appendCardType(String value) {
        appendIfNotEmpty(protocol.cardType(), value);
    }

    void appendPaymentType(String value) {
        appendIfNotEmpty(protocol.paymentType(), value);
    }

    Uri buildValidUri() {
        Uri uri = builder.build();
        // Fails immediately instead of sending the caller a reply without a status.
        if (uri.getQueryParameter(protocol.status()) == null) {
            throw new IllegalStateException("Cannot build valid uri. Uri " + uri + " does not contain mandatory parameter " + protocol.status());
        }
        return uri;
    }
}
