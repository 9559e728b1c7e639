/*
 * JSON body holding a single transactionId, whose decimal string is also the text to be signed.
 */
package com.telbelia.sdk.mpos.model.mcm.payload;

import com.telbelia.sdk.mpos.bus.event.mcmobile.McmRequestParseException;

import org.json.JSONException;

public class TransactionIdQuery extends McmRequestBody {

    private final String requestId;

    public TransactionIdQuery(Long transactionId) throws McmRequestParseException {

        try {
            put("transactionId", transactionId);
        }
        catch (JSONException e){
            throw new McmRequestParseException(e);
        }

        // String.valueOf on a null Long yields "null", so a missing id still produces a non-null
        // signature source.
        requestId = String.valueOf(transactionId);
    }

    @Override
    public String getSignatureSource() {
        return requestId;
    }
}
