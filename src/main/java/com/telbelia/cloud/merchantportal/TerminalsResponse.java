/*
 * Keeps a terminals reply as raw JSON text instead of parsing it into objects. The nested
 * deserializer accepts any element Gson parsed and stores its serialized form, so no JSON shape is
 * rejected.
 */
package com.telbelia.cloud.merchantportal;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * The terminals of a branch. No caller reads its content, so the reply is kept as the JSON text.
 */
public class TerminalsResponse implements AeviResponse {
    private final String terminals;

    public TerminalsResponse(String terminals) {
        this.terminals = terminals;
    }

    public String getTerminals() {
        return terminals;
    }

    @Override
    public String toString() {
        return "TerminalsResponse{ terminals='" + terminals + "'}";
    }

    static class TerminalsResponseDeserializer implements JsonDeserializer<TerminalsResponse> {

        @Override
        public TerminalsResponse deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            // JsonElement.toString gives compact JSON, so the stored text can differ in whitespace
            // from the body as received.
            return new TerminalsResponse(json.toString());
        }
    }
}
