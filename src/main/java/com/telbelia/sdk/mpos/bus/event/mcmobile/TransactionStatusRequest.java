/*
 * Asks for the state of a Masterpass transaction by id. serialize signs a TransactionIdRequest and
 * wraps it with a header, getEndpoint gives the payment-status URI, and the private parser turns
 * the reply into a MasterpassStatusResponse. The response status tells whether the reply was read;
 * the state text inside tells the payment outcome, and only an approved state carries an auth
 * code. Every response echoes this request's transactionId.
 */
package com.telbelia.sdk.mpos.bus.event.mcmobile;

import android.content.Context;

import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.helper.DirectApiSettings;
import com.telbelia.sdk.mpos.helper.McmRequestSigner;
import com.telbelia.sdk.mpos.model.mcm.payload.McmHeader;
import com.telbelia.sdk.mpos.model.mcm.payload.McmRequestEnvelope;
import com.telbelia.sdk.mpos.model.mcm.payload.TransactionIdRequest;
import com.telbelia.sdk.mpos.util.Log2;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Checking a Masterpass transaction status.
 */
public class TransactionStatusRequest extends McmRequest {

    private static final String TAG = Log2.shortTagOf(TransactionStatusRequest.class);

    public Long transactionId;

    public TransactionStatusRequest(final Long id) {
        this.transactionId = id;
    }

    @Override
    public ResponseParser getResponseParser() {
        return new TransactionStatusResponseParser();
    }

    @Override
    public String serialize(Context context, McmRequestSigner signer) throws McmRequestParseException {
        // The id goes into the payload as is, and the signature of that payload becomes the
        // header's request id.
        TransactionIdRequest payload = new TransactionIdRequest(transactionId);
        String signature = signer.sign(payload);
        McmHeader envelope = createEnvelope(context, signature);
        return new McmRequestEnvelope(envelope, payload).toString();
    }

    @Override
    public URI getEndpoint(Context context) throws URISyntaxException {
        return DirectApiSettings.getInstance().buildPaymentStatusUri(context);
    }

    @Override
    public String toString() {
        return "XPayMasterpassTransactionStatusRequest{" +
               "transactionId=" + transactionId +
               '}';
    }

    /**
     * An inner (non-static) class, so its responses can echo the outer request's transactionId.
     */
    private class TransactionStatusResponseParser implements ResponseParser {

        @Override
        public McmResponse parse(String str) {
            ResponseStatus status;
            // A null reply is reported as EMPTY with a null state.
            if (str == null) {
                status = ResponseStatus.EMPTY;
            } else if (!"___SERVER_RESPONSE_FAIL___".equals(str)) {
                try {
                    // A non-object top-level value or a missing "response" object throws here and
                    // is caught below as FAIL.
                    JSONObject transactionStatusResponse = (JSONObject) (new JSONTokener(str)).nextValue();
                    JSONObject response = transactionStatusResponse.getJSONObject("response");

                    Log2.debug(TAG, "Parsing McmStatusResponse '" + response.toString() + "'");
                    // optString gives an empty string when the key is absent, so the comparison
                    // below never sees null. A missing status counts as not approved.
                    String transactionStatus = response.optString("transactionStatus");

                    Log2.debugFormat(TAG, "transaction status in the McmStatusResponse is '%s'",
                        transactionStatus);

                    // Compared with APPROVED's string form. Any other text, such as a declined
                    // state or an empty string, takes the else branch.
                    if (transactionStatus.equals(XPayTransactionState.APPROVED.toString())) {
                        // authCode is read only for approved states; if it is absent, optString
                        // gives an empty string, not null.
                        return approvedResponse(transactionStatus, response.optString("authCode"));
                    } else {
                        // The reply was read, so the status is SUCCESS even though the payment is
                        // not approved. The caller must check the state text, and authCode stays
                        // null.
                        return failResponse(ResponseStatus.SUCCESS, transactionStatus);
                    }
                } catch (Exception e) {
                    // Exceptions are logged and fall through to FAIL with a null state.
                    Log2.error(TAG, "Error occurred during parsing result of McmTransactionStatusRequest", e);
                }
                status = ResponseStatus.FAIL;
            } else {
                // The fail marker text gives FAIL without parsing.
                status = ResponseStatus.FAIL;
            }
            return failResponse(status, null);
        }

        private McmResponse failResponse(ResponseStatus status, String transactionStatus) {
            // The id comes from the outer request, not from the reply, so it is present even when
            // parsing failed.
            return new MasterpassStatusResponse(status, transactionStatus, transactionId);
        }

        private McmResponse approvedResponse(String transactionStatus, String authCode) {
            return  new MasterpassStatusResponse(ResponseStatus.SUCCESS, transactionStatus, transactionId, authCode);
        }
    }
}
