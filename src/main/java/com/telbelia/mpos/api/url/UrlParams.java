/*
 * Supplies the fixed strings for one URL scheme of the payment interface: operation names,
 * two-letter parameter keys, and status and method values. Callers read every value through the
 * UrlParamSet methods. The only state is the static list of operation names, so instances hold no
 * data of their own and return the same strings every time.
 */
package com.telbelia.mpos.api.url;

import java.util.Arrays;
import java.util.List;

/**
 * Maps each operation name and parameter key to the short string used in version "1" URLs;
 * isSupportedType accepts only the three operation names in the list below.
 */
public class UrlParams implements UrlParamSet {

    /**
     * Must hold exactly the values returned by getPurchaseType(), getCloseBatchType() and
     * getReversalType(), or isSupportedType rejects an operation this class itself names.
     */
    private static final List<String> supportedOperations = Arrays.asList("purchaseV2", "closeBatchV2", "reversalV2");

    @Override
    public String getApiVersion() {
        // The version itself is returned, but getApiVersionParam returns null, so this scheme has
        // no key under which the version could be written into a URL.
        return "1";
    }

    @Override
    public String getPurchaseType() {
        return "purchaseV2";
    }

    @Override
    public boolean isSupportedType(String operation) {
        // List.contains compares with equals, so matching is exact and case-sensitive; a null
        // operation gives false because the list holds no null.
        return supportedOperations.contains(operation);
    }

    @Override
    public String getCloseBatchType() {
        return "closeBatchV2";
    }

    @Override
    public String getReversalType() {
        return "reversalV2";
    }

    @Override
    public String getAmountParam() {
        return "AM";
    }

    @Override
    public String getCurrencyParam() {
        return "CC";
    }

    @Override
    public String getVariableSymbolParam() {
        return "RN";
    }

    @Override
    public String getEmailParam() {
        return "EM";
    }

    public String description() {
        return "DS";
    }

    @Override
    public String getApiVersionParam() {
        // These URLs carry no version parameter.
        return null;
    }

    @Override
    public String getBackUrlParam() {
        return "BU";
    }

    @Override
    public String getStateParam() {
        return "ST";
    }

    @Override
    public String getBatchNumberParam() {
        return "BN";
    }

    @Override
    public String getAuthIdParam() {
        return "AI";
    }

    @Override
    public String getPanParam() {
        return "PN";
    }

    @Override
    public String getAccountCodeParam() {
        return "AC";
    }

    @Override
    public String getDateTimeParam() {
        return "DT";
    }

    @Override
    public String getCardTypeParam() {
        return "CT";
    }

    @Override
    public String getTransactionIdParam() {
        return "TI";
    }

    @Override
    public String getMethodParam() {
        return "PM";
    }

    @Override
    public String getPaymentIdParam() {
        return "ID";
    }

    @Override
    public String getPaymentTypeParam() {
        return "PT";
    }

    @Override
    public String getResponseCodeParam() {
        return "RC";
    }

    @Override
    public String getDefaultResponse() {
        return "CANCELED";
    }

    @Override
    public String getErrorStatus() {
        return "ERROR";
    }

    @Override
    public String getErrorCode() {
        // Error code and error status share the single value "ERROR" through delegation, so
        // changing getErrorStatus changes both.
        return getErrorStatus();
    }

    @Override
    public String getBusyStatus() {
        return "BUSY";
    }

    @Override
    public String getCardMethod() {
        return "CARD";
    }

    @Override
    public String getMcmMethod() {
        return "MCM";
    }
}
