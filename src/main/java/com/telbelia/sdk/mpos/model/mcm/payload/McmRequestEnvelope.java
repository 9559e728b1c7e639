package com.telbelia.sdk.mpos.model.mcm.payload;

import com.telbelia.sdk.mpos.bus.event.mcmobile.McmRequestParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Top-level JSON that nests an McmHeader and an McmRequestBody as objects under the keys "header"
 * and "request".
 */
public class McmRequestEnvelope extends JSONObject {

    public McmRequestEnvelope(McmHeader header, McmRequestBody request) throws McmRequestParseException {
        try{
            put("header",header);
            put("request",request);
        } catch (JSONException e) {
            // Wraps JSON errors in McmRequestParseException, as the other payload classes do.
            throw new McmRequestParseException(e);
        }
    }

}
