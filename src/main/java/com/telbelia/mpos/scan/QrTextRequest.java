/*
 * Parses QR text made of asterisk-separated KEY:value fields into an amount, a currency, a
 * variable symbol and sync parameters. The constructor does all validation, so an instance exists
 * only when every check has passed. Fields are split into a map first and then checked in a fixed
 * order: amount, currency, variable symbol, account, request id and transaction id. The first
 * field that fails therefore decides the exception message. buildRequest later copies the stored
 * values into a sale TransactionRequest wrapped in an OverviewUrlRequest.
 */
package com.telbelia.mpos.scan;

import com.telbelia.mpos.api.url.ApiTransactionRequest;
import com.telbelia.mpos.api.url.OverviewUrlRequest;
import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.kooperativa.params.SyncParams;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.util.DecimalHelper;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.util.Log2;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Represents of QR payment request. Simple data holder.
 */
class QrTextRequest implements QrRequest {

    private static final String TAG = Log2.shortTagOf(QrTextRequest.class);

    /**
     * The asterisk is escaped because an unescaped asterisk is a regex quantifier and would not
     * compile as a pattern on its own.
     */
    private static final Pattern asteriskPattern = Pattern.compile("\\*");

    private final BigDecimal amount;

    private final String variableSymbol;

    private final XPayCurrency currency;

    /**
     * Carries the account, keystore, request type and both ids, and is passed unchanged into the
     * transaction request.
     */
    private SyncParams kooperativaRequest;

    /**
     * Parses properties from quick QR payment request represented by qr text content.
     *
     * @throws QRPaymentException if any of properties is missing or invalid.
     */
    QrTextRequest(String qrText) throws QRPaymentException {
        // Guards direct construction within the package as well as calls that go through the
        // factory.
        if (StringUtils.isEmpty(qrText)) {
            throw new QRPaymentException("Empty QR code. Not able to start quick QR payment.");
        }
        Map<String, String> params = parseFields(qrText);
        amount = parseAmount(params.get("AM"));
        currency = parseCurrency(params.get("CC"));
        variableSymbol = parseVariableSymbol(params);
        String iban = validateIban(params.get("ACC"));
        // X-TYP may be absent. Only the exact value "KOOP1" makes X-ID and X-TID mandatory in the
        // two parsers below.
        String requestType = params.get("X-TYP");
        String keyStore = params.get("X-KS");
        Long requestId = parseRequestId(requestType, params.get("X-ID"));
        String transactionId = parseTransactionId(requestType, params.get("X-TID"));
        kooperativaRequest = new SyncParams(requestId, transactionId, iban, keyStore, requestType);
    }

    private String validateIban(String iban) throws QRPaymentException {
        if (StringUtils.isEmpty(iban)) {
            throw new QRPaymentException("Iban ACC is null or empty.");
        }
        // Only these three account strings are accepted. The comparison is exact, so added spaces
        // or lowercase letters are rejected.
        if (!iban.equals("CZ5708000000000002226222") && !iban.equals("CZ4908000000001210230319") && !iban.equals("CZ1508000300151205841369")) {
            throw new QRPaymentException("Iban ACC ('" + iban + "') is not valid value.");
        }
        return iban;
    }

    private String parseTransactionId(String requestType, String transactionId) throws QRPaymentException {
        if (StringUtils.isEmpty(transactionId)) {
            if ("KOOP1".equals(requestType)) {
                throw new QRPaymentException("X-TID is null or empty.");
            }
            return null;
        }
        return transactionId;
    }

    private String parseVariableSymbol(Map<String, String> params) throws QRPaymentException {
        String variableSymbol = params.get("X-VS");

        // X-VS takes precedence, and VS is used only when X-VS is missing or empty. For example,
        // "X-VS:123*VS:456" yields "123". When both are missing, the symbol stays null rather than
        // failing.
        if (StringUtils.isEmpty(variableSymbol)) {
            variableSymbol = params.get("VS");
        }
        if (StringUtils.isEmpty(variableSymbol)) {
            return null;
        }
        if (!StringUtils.isAlphanumeric(variableSymbol)) {
            throw new QRPaymentException("VariableSymbol ('" + variableSymbol + "') is not valid format.");
        }
        return variableSymbol;
    }

    private XPayCurrency parseCurrency(String text) throws QRPaymentException {
        if (StringUtils.isEmpty(text)) {
            throw new QRPaymentException("Currency is null or empty.");
        }
        try {
            // Matching uses the exact, case-sensitive enum constant name, and any unknown name is
            // reported as an invalid format.
            return XPayCurrency.valueOf(text);
        } catch (IllegalArgumentException ex) {
            throw new QRPaymentException("Currency ('" + text + "') is not valid format.");
        }
    }

    private Long parseRequestId(String requestType, String prop) throws QRPaymentException {
        if (StringUtils.isEmpty(prop)) {
            if ("KOOP1".equals(requestType)) {
                throw new QRPaymentException("X-ID is null or empty.");
            }
            return null;
        }
        try {
            // Long.parseLong accepts a leading sign, so "+5" parses to 5. Values outside the long
            // range throw NumberFormatException and are reported as an invalid X-ID.
            return Long.parseLong(prop, 10);
        } catch (NumberFormatException ex) {
            throw new QRPaymentException("Invalid format X-ID ('" + prop + "') found in payment QR code");
        }
    }

    private BigDecimal parseAmount(String text) throws QRPaymentException {
        if (StringUtils.isEmpty(text)) {
            throw new QRPaymentException("There is not specified amount in payment QR code");
        }
        BigDecimal bigDecimal;
        try {
            // BigDecimal accepts forms such as "12.50" or "1E2", but a decimal comma such as
            // "12,50" throws and is reported as an invalid format.
            bigDecimal = new BigDecimal(text);
        } catch (NumberFormatException ex) {
            throw new QRPaymentException("Invalid format of amount ('" + text + "') found in payment QR code");
        }
        try {
            // compareTo ignores scale, so "0.00" counts as zero and is rejected just like negative
            // amounts. The QRPaymentException thrown here is not caught by the handlers below and
            // propagates as it is.
            if (bigDecimal.compareTo(BigDecimal.ZERO) <= 0) {
                throw new QRPaymentException("Invalid format of amount ('" + text + "') is not positive number.");
            }
            // DecimalHelper enforces the upper limit. An ArithmeticException from it becomes a
            // "too large" message, and a NumberFormatException becomes a "not valid number"
            // message.
            DecimalHelper.checkMaxPrice(bigDecimal);
            return bigDecimal;
        } catch (NumberFormatException ex) {
            throw new QRPaymentException("Invalid format of amount ('" + text + "') is not valid number");
        } catch (ArithmeticException ex) {
            throw new QRPaymentException("Invalid format of amount ('" + text + "') is too large number. " + ex.getMessage());
        }
    }

    private Map<String, String> parseFields(String qrText) throws QRPaymentException {
        Map<String, String> fields = new HashMap<>();
        // split drops trailing empty strings, so a text ending in "*" adds no empty segment.
        String[] strings = asteriskPattern.split(qrText);
        int i = 0;
        for (String words : strings) {
            i += 1;
            int colonIndex = words.indexOf(':');
            // A segment with no colon, or with a colon as its first character, is tolerated only
            // in the first two positions, which allows header segments. For example,
            // "SPD*1.0*AM:100*CC:CZK" skips "SPD" and "1.0", but "AM:100*X*CC:CZK" fails on "X"
            // only if it is third or later.
            if (colonIndex == -1 || colonIndex == 0) {
                if (i <= 2) {
                    continue;
                }
                throw new QRPaymentException("Invalid format ('" + words + "') QR code ('" + qrText + "') is not valid");
            }
            String key = words.substring(0, colonIndex);
            // The value keeps everything after the first colon, so it may itself contain colons. A
            // repeated key overwrites the earlier value, and "AM:" stores an empty string, which
            // the parsers treat as missing.
            String value = words.substring(colonIndex + 1);
            fields.put(key, value);
        }

        return fields;
    }

    @Override public ApiTransactionRequest buildRequest(boolean useRealApiActivities) {
        // Every QR text request becomes a SALE with the CZ_QR payment type. The amount, currency,
        // symbol and sync parameters are then set from the values validated in the constructor.
        TransactionRequest request = new TransactionRequest(XPayTransactionType.SALE, GoogleAnalyticsEvents.PaymentType.CZ_QR,
                null, Collections.emptySet());
        request.setVariableSymbol(variableSymbol);
        request.setAmountAndCurrency(amount, currency);
        request.setSyncParams(kooperativaRequest);

        return new OverviewUrlRequest(request);
    }
}
