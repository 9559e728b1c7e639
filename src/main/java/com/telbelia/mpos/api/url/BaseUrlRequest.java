/*
 * Shared base for the URL API parsers. create picks a parser by the URI authority. The constructor
 * stores the URI and the parameter names, then runs the subclass's validateBackUrl at once, so an
 * invalid request fails during construction. Helpers read and check the amount, back URL and
 * variable symbol from the query.
 */
package com.telbelia.mpos.api.url;

import android.net.Uri;

import com.telbelia.mpos.scan.QrRequest;
import com.telbelia.mpos.util.DecimalHelper;
import com.telbelia.mpos.util.StringUtils;

import java.math.BigDecimal;
import java.math.BigInteger;

abstract class BaseUrlRequest implements QrRequest {

    final Uri uri;
    final UrlParamSet config;

    private final boolean withBackUrl;


    BaseUrlRequest(Uri uri, UrlParamSet config, boolean withBackUrl) throws InvalidRequestApiException {
        this.uri = uri;
        this.config = config;
        this.withBackUrl = withBackUrl;
        // Runs during construction, after uri and config are set but before any subclass field is,
        // so overrides may rely only on these two fields.
        validateBackUrl(withBackUrl);
    }

    static BaseUrlRequest create(Uri uri, UrlParamSet config) throws InvalidRequestApiException {
        // Authorities are matched in the order close batch, purchase, reversal, and a null
        // authority matches none. With LegacyUrlApiConfig, getReversalType throws
        // UnsupportedOperationException, so an unmatched authority ends with that exception
        // instead of the one below.
        if (config.getCloseBatchType().equals(uri.getAuthority())) {
            return new CloseBatchUrlParser(uri, config);
        } else if (config.getPurchaseType().equals(uri.getAuthority())) {
            return new SaleUrlParser(uri, config, true);
        } else if (config.getReversalType().equals(uri.getAuthority())) {
            return new VoidUrlParser(uri, config);
        } else {
            throw new InvalidRequestApiException("Authority " + uri.getAuthority() + " is not supported by mPOS");
        }
    }

    BigDecimal getAmount() {
        String amountString = uri.getQueryParameter(config.getAmountParam());
        // The query value is an integer count of minor units with two implied decimals, so "1234"
        // becomes 12.34. It is parsed without a guard, which relies on checkAmount having accepted
        // it first.
        BigInteger unscaledValue = new BigInteger(amountString);
        return new BigDecimal(unscaledValue, 2);
    }

    void checkAmount(String amountString) throws InvalidRequestApiException {
        try {
            // "0" or "-5" are rejected as not positive. "12a", or a value beyond the long range,
            // is rejected as not valid. An ArithmeticException from the maximum-price check is
            // reported as too large.
            long amount = Long.parseLong(amountString);
            if (amount <= 0) {
                throw new InvalidRequestApiException("Amount supplied in the uri " + uri + " ('" + amountString + "') is not positive number.");
            }
            DecimalHelper.checkMaxPrice(getAmount());
        } catch (NumberFormatException e) {
            throw new InvalidRequestApiException("Amount supplied in the uri " + uri + " ('" + amountString + "') is not valid number");
        } catch (ArithmeticException e) {
            throw new InvalidRequestApiException("Amount supplied in the uri " + uri + " ('" + amountString + "') is too large number. " + e.getMessage());
        }
    }

    protected abstract void validateBackUrl(boolean withBackUrl) throws InvalidRequestApiException;

    Uri getBackUrl() {
        if (!withBackUrl) {
            return Uri.EMPTY;
        }
        String backUrlString = uri.getQueryParameter(config.getBackUrlParam());
        return Uri.parse(backUrlString);
    }

    void checkVariableSymbol(String vs) throws InvalidRequestApiException {
        // Null and empty symbols are accepted; any other value must be alphanumeric.
        if (StringUtils.isEmpty(vs)) {
            return;
        }
        if (!StringUtils.isAlphanumeric(vs)) {
            throw new InvalidRequestApiException("VariableSymbol supplied in the uri " + uri + " ('" + vs + "') is not valid format.");
        }
    }

}
