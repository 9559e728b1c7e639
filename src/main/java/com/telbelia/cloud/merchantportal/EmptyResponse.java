/*
 * Stateless response with one shared instance, EMPTY_RESPONSE, behind a private constructor; its
 * deserializer accepts any JSON without looking at it.
 */
package com.telbelia.cloud.merchantportal;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class EmptyResponse implements AeviResponse {

    public static final EmptyResponse EMPTY_RESPONSE = new EmptyResponse();

    private EmptyResponse() {
    }

    @Override
    public String toString() {
        return "EmptyResponse{}";
    }

    public static class EmptyResponseDeserializer implements JsonDeserializer<EmptyResponse> {

        @Override
        public EmptyResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // The result is null rather than EMPTY_RESPONSE, so code using this deserializer
            // receives null for the response.
            return null;
        }
    }
}
