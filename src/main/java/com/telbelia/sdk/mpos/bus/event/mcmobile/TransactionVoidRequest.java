/*
 * Reverses a Masterpass transaction by id. serialize signs a TransactionIdQuery, uses the
 * signature as the header's request id and returns the wrapped text, and getEndpoint gives the
 * reverse-payment URI. The parser checks only whether a reply came back: any text other than null
 * or the fail marker yields a SUCCESS VoidResponse, otherwise FAIL, both carrying this request's
 * id.
 */
package com.telbelia.sdk.mpos.bus.event.mcmobile;

import android.content.Context;

import com.telbelia.sdk.mpos.helper.DirectApiSettings;
import com.telbelia.sdk.mpos.helper.McmRequestSigner;
import com.telbelia.sdk.mpos.model.mcm.payload.McmHeader;
import com.telbelia.sdk.mpos.model.mcm.payload.McmRequestEnvelope;
import com.telbelia.sdk.mpos.model.mcm.payload.TransactionIdQuery;
import com.telbelia.sdk.mpos.util.Log2;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Voids (reverses) a Masterpass transaction.
 */
public class TransactionVoidRequest extends McmRequest {

    private static final String TAG = Log2.shortTagOf(TransactionVoidRequest.class);

    public final Long transactionId;

    public TransactionVoidRequest(final Long id) {
        this.transactionId = id;
    }

    @Override
    public ResponseParser getResponseParser() {
        return new TransactionVoidResponseParser();
    }

    @Override
    public String serialize(Context context, McmRequestSigner signer) throws McmRequestParseException {
        // The signature over this payload becomes the header's request id, so signing must come
        // before createEnvelope.
        TransactionIdQuery payload = new TransactionIdQuery(transactionId);
        String signature = signer.sign(payload);
        McmHeader envelope = createEnvelope(context, signature);
        return new McmRequestEnvelope(envelope, payload).toString();
    }

    @Override
    public URI getEndpoint(Context context) throws URISyntaxException {
        return DirectApiSettings.getInstance().buildReversePaymentUri(context);
    }

    @Override
    public String toString() {
        return "XPayMasterpassTransactionVoidRequest{" +
               "transactionId=" + transactionId +
               '}';
    }

    /**
     * Inner class, so each VoidResponse can carry the outer request's transactionId.
     */
    public class TransactionVoidResponseParser implements ResponseParser {

        @Override
        public McmResponse parse(String str) {
            McmResponse mcmResponse;
            // The reply body is never parsed; any non-null text other than the fail marker counts
            // as a successful reversal.
            if (str != null && !("___SERVER_RESPONSE_FAIL___".equals(str))) {
                Log2.debug(TAG, "reversalSuccessful, id: " + transactionId);
                // VoidResponse takes a primitive long, so a null transactionId throws
                // NullPointerException here and in the FAIL branch.
                mcmResponse = new VoidResponse(ResponseStatus.SUCCESS, transactionId);
            } else {
                Log2.error(TAG, "Got '" + str + "' result when doing McmTransactionVoid");
                // A null reply and the fail marker are both logged and reported as FAIL. The
                // logged text shows which of the two occurred.
                mcmResponse = new VoidResponse(ResponseStatus.FAIL, transactionId);
            }
            return mcmResponse;
        }
    }
}
