/*
 * Validates and parses a sale URL. All checks run from validateBackUrl during construction, in
 * this order: amount, variable symbol, currency, then the back URL. A parser that exists therefore
 * holds a well-formed request, and buildRequest can parse values without guarding. buildRequest
 * then fills a sale TransactionRequest and wraps it in a SaleUrlRequest.
 */
package com.telbelia.mpos.api.url;

import android.net.Uri;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionType;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Set;

public class SaleUrlParser extends BaseUrlRequest {

    public SaleUrlParser(Uri uri, UrlParamSet config, boolean withBackUrl) throws InvalidRequestApiException {
        super(uri, config, withBackUrl);
    }

    private String getEmail() {
        return uri.getQueryParameter(config.getEmailParam());
    }

    private void checkCurrency(String currencyString) throws InvalidRequestApiException {
        // The code must first appear in the app profile's list, compared as raw strings, so "12"
        // and "012" count as different codes.
        if (!Arrays.asList(SmartPosApp.getProfile().getCurrencyCodes()).contains(currencyString)) {
            throw new InvalidRequestApiException("Currency with code " + currencyString + " is not supported by application");
        }
        // NumberFormatException extends IllegalArgumentException, so it must be caught first to
        // get its own message. Any other IllegalArgumentException from the lookup, such as
        // Currency.getInstance rejecting the name, becomes the unknown-currency error.
        try {
            int currencyCode = Integer.parseInt(currencyString);
            XPayCurrency xPayCurrency = XPayCurrency.fromValue(currencyCode);
            String currencyName = xPayCurrency.name();
            Currency.getInstance(currencyName);
        } catch (NumberFormatException e) {
            throw new InvalidRequestApiException("Currency code supplied in the uri " + uri + " ('" + currencyString + "') is not valid number.");
        } catch (IllegalArgumentException e) {
            throw new InvalidRequestApiException("Currency code supplied in the uri " + uri + " ('" + currencyString + "') is not valid code of any known currency.");
        }
    }

    private XPayCurrency getCurrency() {
        String currencyString = uri.getQueryParameter(config.getCurrencyParam());
        // Parses without a guard because checkCurrency already accepted the same value.
        int currencyCode = Integer.parseInt(currencyString);
        return XPayCurrency.fromValue(currencyCode);
    }

    private String getVariableSymbol() {
        return uri.getQueryParameter(config.getVariableSymbolParam());
    }

    private boolean isApiVersionMatch() {
        // A config without a version parameter, such as the legacy one, never matches; the
        // comparison ignores case.
        String apiVersionParam = config.getApiVersionParam();
        if (apiVersionParam == null) {
            return false;
        }
        String version = uri.getQueryParameter(apiVersionParam);
        return config.getApiVersion().equalsIgnoreCase(version);
    }

    @Override
    public void validateBackUrl(boolean withBackUrl) throws InvalidRequestApiException {
        Set<String> availableQueryParameters = uri.getQueryParameterNames();
        // This order decides which error the caller sees: amount presence and value, then variable
        // symbol, then currency presence and value, and last the back URL when it is required.
        if (!availableQueryParameters.contains(config.getAmountParam())) {
            throw new InvalidRequestApiException("Url " + uri + " does not contain parameter " + config.getAmountParam());
        }
        checkAmount(uri.getQueryParameter(config.getAmountParam()));
        checkVariableSymbol(uri.getQueryParameter(config.getVariableSymbolParam()));
        if (!availableQueryParameters.contains(config.getCurrencyParam())) {
            throw new InvalidRequestApiException("Url " + uri + " does not contain parameter " + config.getCurrencyParam());
        }
        checkCurrency(uri.getQueryParameter(config.getCurrencyParam()));
        if (withBackUrl && !availableQueryParameters.contains(config.getBackUrlParam())) {
            throw new InvalidRequestApiException("Url " + uri + " does not contain parameter " + config.getBackUrlParam());
        }
    }

    @Override
    public ApiTransactionRequest buildRequest(boolean alternate) {
        BigDecimal amount = getAmount();
        Uri backUri = getBackUrl();
        String email = getEmail();
        boolean showOverview = isApiVersionMatch();
        // Only a config whose exact class is UrlParams counts as v2; a subclass of it would be
        // tagged v1.
        GoogleAnalyticsEvents.PaymentType paymentType = config.getClass() == UrlParams.class ? GoogleAnalyticsEvents.PaymentType.URL_v2 : GoogleAnalyticsEvents.PaymentType.URL_v1;
        TransactionRequest trParams = new TransactionRequest(XPayTransactionType.SALE, paymentType, null, Collections.emptySet());
        trParams.setAmountAndCurrency(amount, getCurrency());
        trParams.setCustomerEmail(email);
        trParams.setVariableSymbol(getVariableSymbol());
        // The alternate flag becomes the request's calledByApi value.
        return new SaleUrlRequest(trParams, backUri, showOverview, alternate);
    }

}
