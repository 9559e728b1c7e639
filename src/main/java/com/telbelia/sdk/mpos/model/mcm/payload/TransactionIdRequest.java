/*
 * JSON body carrying only a transactionId. The same id, written as a decimal string, is what
 * getSignatureSource supplies for signing.
 */
package com.telbelia.sdk.mpos.model.mcm.payload;

import com.telbelia.sdk.mpos.bus.event.mcmobile.McmRequestParseException;

import org.json.JSONException;

public class TransactionIdRequest extends McmRequestBody {

    private final String requestId;

    public TransactionIdRequest(Long transactionId) throws McmRequestParseException {

        try{
            put("transactionId", transactionId);
        } catch (JSONException e) {
            throw new McmRequestParseException(e);
        }

        // For a null id this becomes the text "null" rather than null, so getSignatureSource never
        // returns null.
        requestId = String.valueOf(transactionId);

    }

    @Override
    public String getSignatureSource() {
        return requestId;
    }
}
