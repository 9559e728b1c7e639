package com.telbelia.sdk.mpos.model.mcm.payload;

import org.json.JSONObject;

/**
 * JSON request body that must also supply the text that McmRequestSigner signs.
 */
public abstract class McmRequestBody extends JSONObject {

    public abstract String getSignatureSource();

}
