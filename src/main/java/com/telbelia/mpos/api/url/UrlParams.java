package com.telbelia.mpos.api.url;

import java.util.Arrays;
import java.util.List;

/**
 * Maps each operation name and parameter key to the short string used in version "1" URLs;
 * isSupported accepts only the three operation names in the list below.
 */
public class UrlParams implements UrlParamSet {

    /**
     * Must hold exactly the values returned by purchase(), closeBatch() and reversal(), or
     * isSupported rejects an operation this class itself names.
     */
    private static final List<String> supportedOperations = Arrays.asList("purchaseV2", "closeBatchV2", "reversalV2");

    @Override
    public String version() {
        return "1";
    }

    @Override
    public String purchase() {
        return "purchaseV2";
    }

    @Override
    public boolean isSupported(String operation) {
        // Exact, case-sensitive match, so "purchasev2" is rejected and a null operation returns
        // false.
        return supportedOperations.contains(operation);
    }

    @Override
    public String closeBatch() {
        return "closeBatchV2";
    }

    @Override
    public String reversal() {
        return "reversalV2";
    }

    /**
     * Parameter keys from here on are two-letter codes that must be unique among themselves, since
     * each names a different URL value.
     */
    @Override
    public String amount() {
        return "AM";
    }

    @Override
    public String currencyCode() {
        return "CC";
    }

    @Override
    public String referenceNumber() {
        return "RN";
    }

    @Override
    public String email() {
        return "EM";
    }

    @Override
    public String description() {
        return "DS";
    }

    @Override
    public String businessUnit() {
        return "BU";
    }

    @Override
    public String status() {
        return "ST";
    }

    @Override
    public String batchNumber() {
        return "BN";
    }

    @Override
    public String authId() {
        return "AI";
    }

    @Override
    public String panNumber() {
        return "PN";
    }

    @Override
    public String accountCode() {
        return "AC";
    }

    @Override
    public String dateTime() {
        return "DT";
    }

    @Override
    public String cardType() {
        return "CT";
    }

    @Override
    public String transactionId() {
        return "TI";
    }

    @Override
    public String paymentMethod() {
        return "PM";
    }

    @Override
    public String id() {
        return "ID";
    }

    @Override
    public String paymentType() {
        return "PT";
    }

    @Override
    public String responseCode() {
        return "RC";
    }

    /**
     * State values differ from the parameter keys and are whole words rather than two-letter
     * codes.
     */
    @Override
    public String canceledState() {
        return "CANCELED";
    }

    @Override
    public String errorState() {
        return "ERROR";
    }

    @Override
    public String busyState() {
        return "BUSY";
    }

    @Override
    public String cardState() {
        return "CARD";
    }

    @Override
    public String mcmCode() {
        return "MCM";
    }
}
