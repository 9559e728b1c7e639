/*
 * Fixed parameter names and values for version 1 of the URL API. Its supported types are only
 * purchase and close batch. Several parameter getters return null. For getApiVersionParam, that
 * null makes SaleUrlParser.isApiVersionMatch return false, so v1 sales never ask for the overview.
 */
package com.telbelia.mpos.api.url;

import java.util.Arrays;
import java.util.List;

class LegacyUrlApiConfig implements UrlParamSet {

    /**
     * Used by isSupportedType; the entries are the same strings that getPurchaseType and
     * getCloseBatchType return.
     */
    private static final List<String> SUPPORTED_TYPES = Arrays.asList("purchase", "closeBatch");


    @Override
    public String getApiVersion() {
        return "1";
    }

    /**
     * getDefaultResponse returns this value, so error URLs built by ResponseUrlBuilder report
     * DECLINED under this config.
     */
    public String getDeclinedCode() {
        return "DECLINED";
    }

    @Override
    public String getPurchaseType() {
        return "purchase";
    }

    @Override
    public boolean isSupportedType(String type) {
        return SUPPORTED_TYPES.contains(type);
    }

    @Override
    public String getCloseBatchType() {
        return "closeBatch";
    }

    @Override
    public String getReversalType() {
        // Throws instead of returning a name, so BaseUrlRequest.create fails with this exception
        // whenever the authority is neither purchase nor close batch.
        throw new UnsupportedOperationException("Reversal is not supported in legacy (v1) version of URL API");
    }

    @Override
    public String getAmountParam() {
        return "amount";
    }

    @Override
    public String getCurrencyParam() {
        return "currencyCode";
    }

    @Override
    public String getVariableSymbolParam() {
        return "variableSymbol";
    }

    @Override
    public String getEmailParam() {
        return "email";
    }

    @Override
    public String getApiVersionParam() {
        // Null means there is no version parameter to read.
        return null;
    }

    @Override
    public String getBackUrlParam() {
        return "backUrl";
    }

    @Override
    public String getStateParam() {
        return "state";
    }

    @Override
    public String getBatchNumberParam() {
        return null;
    }

    @Override
    public String getAuthIdParam() {
        return null;
    }

    @Override
    public String getPanParam() {
        return null;
    }

    @Override
    public String getAccountCodeParam() {
        return null;
    }

    @Override
    public String getDateTimeParam() {
        return null;
    }

    @Override
    public String getCardTypeParam() {
        return null;
    }

    @Override
    public String getPaymentIdParam() {
        return null;
    }

    @Override
    public String getMethodParam() {
        return "method";
    }

    @Override
    public String getTransactionIdParam() {
        return "transactionId";
    }

    @Override
    public String getPaymentTypeParam() {
        return null;
    }

    @Override
    public String getResponseCodeParam() {
        return "responseCode";
    }

    @Override
    public String getDefaultResponse() {
        return getDeclinedCode();
    }

    @Override
    public String getErrorStatus() {
        return "ERROR";
    }

    @Override
    public String getErrorCode() {
        return "ERROR";
    }

    /**
     * The card and MCM names are what ResponseUrlBuilder.getMethodName writes into the response
     * for each payment method.
     */
    @Override
    public String getCardMethod() {
        return "CARD";
    }

    @Override
    public String getMcmMethod() {
        return "MCM";
    }

    @Override
    public String getBusyStatus() {
        return "BUSY";
    }
}
