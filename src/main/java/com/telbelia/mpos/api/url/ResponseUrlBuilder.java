/*
 * Builds the view intents that send results back to the app that made a URL API request. Every
 * intent is addressed to the request's back URI and filled through UrlBuilder.
 * createTransactionIntent reports a finished transaction, createCurrentIntent reports an error
 * carrying the requested amount, currency and reference, and buildReturnIntent gives a plain
 * return. The remaining methods delegate to the wrapped ApiTransactionRequest to create intents,
 * start transactions or answer flags.
 */
package com.telbelia.mpos.api.url;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.overview.PaymentMethodFilter;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.payment.PaymentMethods;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public final class ResponseUrlBuilder implements Bailable {

    // States without an explicit name are reported as "DECLINED"
    @SuppressWarnings("serial")
    private static final Map<XPayTransactionState, String> STATUS_NAMES = new HashMap<XPayTransactionState, String>() {

        @Override
        public String get(Object key) {
            return lookupStatusName(key);
        }

        private String lookupStatusName(Object key) {
            // A null key also falls through to DECLINED.
            String name = super.get(key);
            return name == null ? "DECLINED" : name;
        }

    };
    static {
        STATUS_NAMES.put(XPayTransactionState.APPROVED, "APPROVED");
        STATUS_NAMES.put(XPayTransactionState.UNKNOWN, "UNKNOWN");
        STATUS_NAMES.put(XPayTransactionState.CONNECTION_ERROR, "CONNECTION_ERROR");
        STATUS_NAMES.put(XPayTransactionState.APPROVED, "APPROVED");
    }

    private final UrlParamSet config;
    /**
     * Source of the back URI, amount, currency and reference for every URL built here.
     */
    private final ApiTransactionRequest request;


    public ResponseUrlBuilder(ApiTransactionRequest request, UrlParamSet config) {
        this.config = config;
        this.request = request;
    }

    private Uri buildResponseUri(Uri baseUri, Transaction transaction) {
        UrlBuilder builder = new UrlBuilder(baseUri, config);
        // The amount is appended first, then status, method and time; a total of 12.34 is sent as
        // 1234.
        String amountMinorUnits = toMinorUnits(transaction.getTotalAmount());
        if (!StringUtils.isEmpty(amountMinorUnits)) {
            builder.appendKeyValue(amountMinorUnits);
        }
        builder.appendMandatoryValue(getStatusName(transaction.getState()));
        builder.appendPaymentMethod(getMethodName(transaction.getPaymentMethod()));
        // The time is sent in whole seconds, so 5999 ms becomes 5.
        builder.appendDateTime(Long.toString(transaction.getDate().getTime() / 1000)); // seconds
        // Each optional field is appended only when present, so missing data is left out of the
        // response rather than sent blank.
        if (transaction.getResponseCode() != null) {
            builder.appendIntValue(transaction.getResponseCode());
        }
        if (!StringUtils.isEmpty(getPaymentId(transaction))) {
            builder.appendId(getPaymentId(transaction));
        }
        if (!StringUtils.isEmpty(transaction.getVariableSymbol())) {
            builder.appendReferenceNumber(transaction.getVariableSymbol());
        }
        // Close-batch responses never carry an auth ID, even when the transaction holds one.
        if (transaction.getTransactionType() != XPayTransactionType.CLOSE_BATCH) {
            if (!StringUtils.isEmpty(transaction.getAuthCode())) {
                builder.appendAuthId(transaction.getAuthCode());
            }
        }
        if (!StringUtils.isEmpty(transaction.getDeviceId())) {
            builder.appendTransactionId(transaction.getDeviceId());
        }
        if (transaction.getBatchId() != null) {
            builder.appendBatchNumber(transaction.getBatchId());
        }
        if (!StringUtils.isEmpty(transaction.getAid())) {
            builder.appendAccountCode(transaction.getAid());
        }
        if (!StringUtils.isEmpty(transaction.getPan())) {
            builder.appendPanNumber(transaction.getPan());
        }
        if (!StringUtils.isEmpty(transaction.getCardType())) {
            builder.appendCardType(transaction.getCardType());
        }
        if (transaction.getCurrencyCode() != null) {
            // The currency is sent as its numeric value.
            builder.appendCurrencyCode(Integer.toString(transaction.getCurrencyCode().getValue()));
        }
        if (!StringUtils.isEmpty(transaction.getPaymentToken())) {
            builder.appendPaymentType(transaction.getPaymentToken());
        }
        return builder.buildValidUri();
    }

    private Uri buildErrorUri(Uri baseUri, String amountMinorUnits, String currencyCode) {
        UrlBuilder builder = new UrlBuilder(baseUri, config);
        // The default response, DECLINED under the legacy config, always comes first. The amount
        // and currency are the request's own values, since no transaction exists here.
        builder.appendMandatoryValue(config.getDefaultResponse());
        if (!StringUtils.isEmpty(amountMinorUnits)) {
            builder.appendKeyValue(amountMinorUnits);
        }
        if (!StringUtils.isEmpty(currencyCode)) {
            builder.appendCurrencyCode(currencyCode);
        }
        String reference = request.getReference();
        if (!StringUtils.isEmpty(reference)) {
            builder.appendReferenceNumber(reference);
        }
        return builder.buildValidUri();
    }

    private Uri buildBackUri(Uri baseUri, String reference, boolean alternate) {
        UrlBuilder builder = new UrlBuilder(baseUri, config);
        // The alternate flag picks which mandatory value UrlBuilder writes; the reference, if any,
        // follows it.
        if (alternate) {
            builder.appendAlternateMandatory();
        } else {
            builder.appendDefaultMandatory();
        }
        if (!StringUtils.isEmpty(reference)) {
            builder.appendReferenceNumber(reference);
        }
        return builder.buildValidUri();
    }

    private String getMethodName(PaymentMethodEnum method) {
        switch (method) {
            case CARD:
                return config.getCardMethod();
            case MCM:
                return config.getMcmMethod();
            default:
                // Any method other than card or MCM aborts building the response with this
                // exception.
                throw new IllegalArgumentException("Cannot determine payment method. "
                                                   + "- Method " + method + " is unknown");
        }
    }

    private String getStatusName(XPayTransactionState state) {
        return STATUS_NAMES.get(state);
    }

    private String toMinorUnits(BigDecimal amount) {
        if (amount == null) {
            return null;
        }
        // Digits past the second decimal are dropped, not rounded: 12.345 becomes 1234.5 and then
        // 1234.
        return String.valueOf(amount.multiply(BigDecimal.valueOf(100)).longValue());
    }

    private String getPaymentId(Transaction transaction) {
        switch (transaction.getPaymentMethod()) {
            case CARD:
                // Card transactions supply a text ID, while MCM uses the numeric payment ID
                // converted to text.
                return transaction.getPaymentIdCard();

            case MCM:
                return String.valueOf(transaction.getPaymentId());
            default:
                throw new IllegalArgumentException("Cannot determine payment id. "
                                                   + "- Method " + transaction.getPaymentMethod() + " is unknown");
        }
    }

    private Uri getRequestUri() {
        return request.getUri();
    }

    Intent createCurrentIntent() {
        Uri baseUri = getRequestUri();
        BigDecimal amount = request.getAmount();
        // A null amount or currency is passed on as null and then skipped by buildErrorUri.
        String amountMinorUnits = amount == null ? null : toMinorUnits(amount);
        XPayCurrency currency = request.getCurrency();
        String currencyName = currency == null ? null : "" + currency.getValue();
        Uri currentUri = buildErrorUri(baseUri, amountMinorUnits, currencyName);
        return new Intent(Intent.ACTION_VIEW, currentUri);
    }

    Intent startTransaction(Context context) throws ApiException, ApiTransactionRequest.CannotStartTransactionNowException {
        // Creation runs before buildIntentForTransaction, so any exception from the latter comes
        // after the transaction already exists. Requests other than close batch throw
        // UnsupportedOperationException from createTransaction.
        Transaction transaction = request.createTransaction(context);

        return request.buildIntentForTransaction(context, transaction);
    }

    Intent createTransactionIntent(Transaction transaction) {
        Uri baseUri = getRequestUri();
        Uri automaticReturnUri = buildResponseUri(baseUri, transaction);
        return new Intent(Intent.ACTION_VIEW, automaticReturnUri);
    }

    @Override
    public Intent buildReturnIntent(boolean alternate) {
        Uri baseUri = getRequestUri();
        // The reference comes from the request rather than from a transaction, so it is present
        // even when nothing ran.
        Uri manualReturnUri = buildBackUri(baseUri, request.getReference(), alternate);
        return new Intent(Intent.ACTION_VIEW, manualReturnUri);
    }

    void checkPaymentMethods(PaymentMethodFilter.FilterContext filterContext) throws ImpossibleToProcessApiTransaction {
        // Only payment methods that are enabled and that pass the filter for this context count;
        // if none are left, the API call is refused.
        PaymentMethodFilter filter = new PaymentMethodFilter(filterContext, PaymentMethods.getEnabledMethods());

        if (!filter.hasPaymentMethods()) {
            throw new ImpossibleToProcessApiTransaction("Unable to do payment transaction. "
                                                        + "No payment method with API support configured.");
        }
    }

    public final Intent createIntent(Context context) {
        return request.buildIntent(context);
    }

    boolean canStart() {
        // Returns whether the request needs a terminal: true for sale and reversal, false for
        // close batch and overview.
        return request.requiresTerminal();
    }

    boolean isRefund() {
        return request.isRefund();
    }

    boolean isOverview() {
        return request.showsOverview();
    }

}
