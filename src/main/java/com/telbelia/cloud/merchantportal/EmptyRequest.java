/*
 * Stateless request with one shared instance, EMPTY_REQUEST, as the private constructor allows no
 * other; its serializer writes every instance as an empty JSON object {}.
 */
package com.telbelia.cloud.merchantportal;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class EmptyRequest implements AeviRequest {

    public static final EmptyRequest EMPTY_REQUEST = new EmptyRequest();

    private EmptyRequest() {
    }

    @Override
    public String toString() {
        return "EmptyRequest{}";
    }

    public static class EmptyRequestSerializer implements JsonSerializer<EmptyRequest> {

        @Override
        public JsonElement serialize(EmptyRequest request, Type typeOfT, JsonSerializationContext context) {
            // The request argument is never read, so the output is the same {} each time.
            return new JsonObject();
        }
    }
}
