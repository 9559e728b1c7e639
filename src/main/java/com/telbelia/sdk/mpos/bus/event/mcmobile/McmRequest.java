/*
 * Base of the Masterpass mobile requests: each subclass supplies its endpoint, a serialize step
 * that signs its payload, and a parser for the reply text. createEnvelope builds the shared header
 * from DirectApiSettings and a caller-given request id; the subclasses shown here pass the payload
 * signature as that id.
 */
package com.telbelia.sdk.mpos.bus.event.mcmobile;

import android.content.Context;

import com.telbelia.sdk.mpos.helper.DirectApiSettings;
import com.telbelia.sdk.mpos.helper.McmRequestSigner;
import com.telbelia.sdk.mpos.model.mcm.payload.McmHeader;
import com.telbelia.sdk.mpos.util.Log2;

import java.net.URI;
import java.net.URISyntaxException;

public abstract class McmRequest {

    private static final String TAG = Log2.shortTagOf(McmRequest.class);

    public abstract ResponseParser getResponseParser();

    public abstract String serialize(Context context, McmRequestSigner signer) throws McmRequestParseException;

    public abstract URI getEndpoint(Context context) throws URISyntaxException;

    /**
     * Settings are read again on each call, so a changed merchant id, acquirer code or token takes
     * effect on the next request without rebuilding it.
     */
    protected McmHeader createEnvelope(Context context, String requestId) throws McmRequestParseException {
        DirectApiSettings settings = DirectApiSettings.getInstance();
        String merchantId = settings.getMerchantId(context);
        String acquirerCode = settings.getAcquirerCode(context);
        String merchantToken = settings.getSecretToken(context);
        // The header version is always the literal "1"; the request id is whatever the caller
        // passed.
        return new McmHeader("1", merchantId, acquirerCode, merchantToken, requestId);
    }

    public interface ResponseParser {

        /**
         * Gets the raw reply text, which may be null or the fail marker, and turns it into a typed
         * response.
         */
        McmResponse parse(String str);
    }
}
