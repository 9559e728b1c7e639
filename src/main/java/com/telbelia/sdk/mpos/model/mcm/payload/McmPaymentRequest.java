/*
 * JSON body for a payment request that also builds the text to be signed from the same fields.
 */
package com.telbelia.sdk.mpos.model.mcm.payload;

import com.telbelia.sdk.mpos.bus.event.mcmobile.McmRequestParseException;

import org.json.JSONException;

public class McmPaymentRequest extends McmRequestBody {

    private final String signatureSource;

    public McmPaymentRequest(
            String terminalId,
            Integer amount,
            Integer currencyCode,
            String description,
            String detail,
            Integer validity,
            String merOrderNumber) throws McmRequestParseException {

        try {
            put("terminalId", terminalId);
            put("amount", amount);
            put("currencyCode", currencyCode);
            put("description", description);
            put("detail", detail);
            put("validity", validity);
            put("merOrderNumber", merOrderNumber);
        } catch (JSONException e) {
            throw new McmRequestParseException(e);
        }

        // Blanks replace nulls only after the JSON has been filled, so these three substitutions
        // affect the signed text but not the JSON.
        if(terminalId == null) terminalId = "";
        if(detail == null) detail = "";
        if(merOrderNumber == null) merOrderNumber = "";

        // The fields are joined without separators in this fixed order. For example, order "A1",
        // terminal "T9", amount 150, currency 978, description "Tea", a null detail and validity
        // 60 give "A1T9150978Tea60".
        signatureSource = merOrderNumber + terminalId + amount + currencyCode + description + detail + validity;
    }

    @Override
    public String getSignatureSource() {
        return signatureSource;
    }
}
