package com.telbelia.sdk.mpos.model.mcm.payload;

import org.json.JSONObject;

/**
 * JSON request body that must also supply an identifier for the request.
 */
public abstract class McmRequestBody extends JSONObject {

    public abstract String getRequestId();

}
