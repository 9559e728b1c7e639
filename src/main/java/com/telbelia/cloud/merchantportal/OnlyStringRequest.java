/*
 * Lets types that wrap one string be written to and read from JSON as a bare string instead of an
 * object. Serialization emits the wrapped value, and deserialization rebuilds the target class by
 * reflection through its String constructor.
 */
package com.telbelia.cloud.merchantportal;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

interface OnlyStringRequest {

    String getValue();

    class OnlyStringRequestTypeAdapter implements JsonDeserializer<OnlyStringRequest>, JsonSerializer<OnlyStringRequest> {

        @Override
        public OnlyStringRequest deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            try {
                String value = json.getAsString();
                // typeOfT must be a plain Class whose String constructor is accessible; a
                // parameterized type, a missing constructor or a non-string JSON value all end in
                // the JsonParseException below.
                return (OnlyStringRequest) Class.forName(((Class) typeOfT).getName())
                                                .getDeclaredConstructor(String.class)
                                                .newInstance(value);
            } catch (Exception e) {
                throw new JsonParseException(e);
            }
        }

        @Override
        public JsonElement serialize(OnlyStringRequest src, Type typeOfSrc, JsonSerializationContext context) {
            // A wrapper holding "abc" is written as "abc", and one holding null as JSON null.
            return src.getValue() == null ? JsonNull.INSTANCE : new JsonPrimitive(src.getValue());
        }
    }
}
