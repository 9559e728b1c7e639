/*
 * Registers a new Masterpass payment. The constructor rejects amounts above
 * AmountLimits.MAX_AMOUNT, and serialize turns the amount, currency, terminal settings and texts
 * into a signed McmPaymentRequest wrapped with a header. getEndpoint gives the register-payment
 * URI from DirectApiSettings. The reply goes through TransactionRegisterResponseParser, which
 * yields a TransactionRegisterResponse with SUCCESS and the parsed values, or EMPTY or FAIL with
 * none.
 */
package com.telbelia.sdk.mpos.bus.event.mcmobile;

import android.content.Context;

import com.telbelia.sdk.mpos.AppResourceIds;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.helper.DirectApiSettings;
import com.telbelia.sdk.mpos.helper.McmRequestSigner;
import com.telbelia.sdk.mpos.model.mcm.payload.McmHeader;
import com.telbelia.sdk.mpos.model.mcm.payload.McmPaymentRequest;
import com.telbelia.sdk.mpos.model.mcm.payload.McmRequestEnvelope;
import com.telbelia.sdk.mpos.util.Log2;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Generates a new Masterpass transaction.
 */
public class TransactionRegisterRequest extends McmRequest {

    private static final String TAG = Log2.shortTagOf(TransactionVoidRequest.class);

    /**
     * The transaction amount.
     */
    private final BigDecimal amount;

    /**
     * The transaction currency.
     */
    private final XPayCurrency currency;

    /**
     * The detail text of the transaction.
     */
    private final String detailText;

    /**
     * The merchant's own reference.
     */
    private final String merchantReferenceNumber;

    public TransactionRegisterRequest(final BigDecimal amount, final XPayCurrency currency, final String detailText, final String merchantReferenceNumber) {
        // Only amounts strictly above the limit fail: 20000000 passes and 20000000.01 throws. A
        // null amount throws NullPointerException from compareTo.
        if (amount.compareTo(AmountLimits.MAX_AMOUNT) > 0) {
            throw new IllegalArgumentException(
                String.format("Maximal amount exceeded. Maximal amount: %s, supplied: %s",
                    AmountLimits.MAX_AMOUNT, amount)
            );
        }
        this.amount = amount;
        this.currency = currency;
        this.detailText = detailText;
        this.merchantReferenceNumber = merchantReferenceNumber;
    }

    @Override
    public ResponseParser getResponseParser() {
        return new TransactionRegisterResponseParser();
    }

    @Override
    public String serialize(Context context, McmRequestSigner signer) throws McmRequestParseException {
        DirectApiSettings settings = DirectApiSettings.getInstance();
        String terminalId = settings.getTerminalId(context);
        // Converts to minor units and truncates: 12.345 becomes 1234.5, and intValue gives 1234.
        // The largest accepted amount, 20000000, gives 2000000000, which still fits in an int.
        int amount = this.amount.multiply(new BigDecimal(100)).intValue();
        // A null currency, never checked by the constructor, fails here when serialize runs.
        int currencyCode = currency.getValue();
        String customDescription = context.getString(AppResourceIds.StringResourceIds.payment_register_default_description);
        // Integer division drops any partial second, so 90500 ms gives 90.
        int validitySeconds = settings.getTransactionValidityMillis(context) / 1000;

        McmPaymentRequest payload =
            new McmPaymentRequest(terminalId, amount, currencyCode, customDescription, detailText, validitySeconds, merchantReferenceNumber);
        // The payload is signed first because the signature becomes the header's request id, so
        // the header can only be built afterwards.
        String signature = signer.sign(payload);
        McmHeader envelope = createEnvelope(context, signature);
        // The header and payload are joined, and the result's string form is the request body.
        return new McmRequestEnvelope(envelope, payload).toString();
    }

    @Override
    public URI getEndpoint(Context context) throws URISyntaxException {
        return DirectApiSettings.getInstance().buildRegisterPaymentUri(context);
    }

    @Override
    public String toString() {
        return "XPayMasterpassTransactionRegisterRequest{" +
               "amount=" + amount +
               ", currency=" + currency +
               ", detailText='" + detailText + '\'' +
               ", merchantReferenceNumber='" + merchantReferenceNumber + '\'' +
               '}';
    }

    /**
     * Parses the register reply into a TransactionRegisterResponse and never returns null.
     */
    public class TransactionRegisterResponseParser implements ResponseParser {

        @Override
        public McmResponse parse(String str) {
            ResponseStatus status;
            // A null reply means nothing came back, so it is reported as EMPTY rather than FAIL.
            if (str == null) {
                status = ResponseStatus.EMPTY;
            } else if (!"___SERVER_RESPONSE_FAIL___".equals(str)) {
                // Any text other than null and the fail marker is read as JSON.
                try {
                    // If the top-level value is not a JSON object, the cast throws
                    // ClassCastException, which the catch below turns into FAIL.
                    JSONObject transactionStatusResponse = (JSONObject) (new JSONTokener(str)).nextValue();
                    JSONObject mcmFastCheckoutResponse = transactionStatusResponse.getJSONObject("response");
                    String pairingURL = null;
                    // pairingURL is optional and stays null when absent. transactionId and
                    // orderNumber are required, and a missing one throws JSONException.
                    if (mcmFastCheckoutResponse.has("pairingURL")) {
                        pairingURL = mcmFastCheckoutResponse.getString("pairingURL");
                    }
                    return new TransactionRegisterResponse(ResponseStatus.SUCCESS, mcmFastCheckoutResponse.getLong("transactionId"),
                        mcmFastCheckoutResponse.getString("orderNumber"), pairingURL);
                } catch (Exception e) {
                    // Parse errors are logged and fall through to FAIL instead of reaching the
                    // caller.
                    Log2.error(TAG, "Error occurred during parsing result of McmTransactionRegisterRequest", e);
                }
                status = ResponseStatus.FAIL;
            } else {
                // The fail marker text is reported as FAIL without any parsing.
                status = ResponseStatus.FAIL;
            }
            return failResponse(status);
        }

        /**
         * Failure responses carry only the status; the id, order number and pairing URL are all
         * null.
         */
        private TransactionRegisterResponse failResponse(ResponseStatus status) {
            return new TransactionRegisterResponse(status, null, null, null);
        }
    }
}
