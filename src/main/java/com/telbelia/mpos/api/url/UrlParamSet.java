package com.telbelia.mpos.api.url;

/**
 * The names of the operations, query parameters and state values of one version of the URL API.
 * A parameter getter returning null or "" means that version has no such parameter.
 */
public interface UrlParamSet {

    String getApiVersion();

    String getPurchaseType();

    boolean isSupportedType(String type);

    String getCloseBatchType();

    String getReversalType();

    String getAmountParam();

    String getCurrencyParam();

    String getVariableSymbolParam();

    String getEmailParam();

    String getApiVersionParam();

    String getBackUrlParam();

    String getStateParam();

    String getBatchNumberParam();

    String getAuthIdParam();

    String getPanParam();

    String getAccountCodeParam();

    String getDateTimeParam();

    String getCardTypeParam();

    String getPaymentIdParam();

    String getMethodParam();

    String getTransactionIdParam();

    String getPaymentTypeParam();

    String getResponseCodeParam();

    String getDefaultResponse();

    String getErrorStatus();

    String getErrorCode();

    String getCardMethod();

    String getMcmMethod();

    String getBusyStatus();
}
