/*
 * JSON header for a request to the mobile payment service, carrying the version, merchant id,
 * acquirer code, secret token and digest under fixed keys.
 */
package com.telbelia.sdk.mpos.model.mcm.payload;

import com.telbelia.sdk.mpos.bus.event.mcmobile.McmRequestParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class McmHeader extends JSONObject{

    public McmHeader(
            String version,
            String merchantId,
            String acquirerCode,
            String secretToken,
            String digest) throws McmRequestParseException{

        try{
            put("version", version)
                    .put("merchantId", merchantId)
                    .put("acquirerCode",acquirerCode)
                    .put("secretToken",secretToken)
                    .put("digest",digest);
        } catch (JSONException e) {
            // JSON errors are rethrown as McmRequestParseException, so callers handle one checked
            // exception type.
            throw new McmRequestParseException(e);
        }
    }
}
