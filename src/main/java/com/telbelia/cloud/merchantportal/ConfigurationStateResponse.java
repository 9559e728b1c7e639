/*
 * Wraps a single ConfigurationState as a response. Its nested adapter maps it to and from JSON as
 * the bare constant name, for example the string "LATEST" rather than an object. Deserialization
 * scans the enum constants for an exact name match, and serialization writes that name back, so a
 * round trip yields an equal response.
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

/**
 * Response detailing the state of a configuration
 */
public class ConfigurationStateResponse implements AeviResponse {

    private final ConfigurationState response;

    public ConfigurationStateResponse(ConfigurationState response) {
        Objects.requireNonNull(response, "response == null");
        this.response = response;
    }

    public ConfigurationState getState() {
        return response;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConfigurationStateResponse that = (ConfigurationStateResponse) o;
        return Objects.equals(response, that.response);
    }

    @Override
    public int hashCode() {
        return Objects.hash(response);
    }

    @Override
    public String toString() {
        return "ConfigurationStateResponse{" +
                "response='" + response + '\'' +
                '}';
    }

    static class OnlyRequestTypeAdapter implements JsonDeserializer<ConfigurationStateResponse>, JsonSerializer<ConfigurationStateResponse> {

        @Override
        public ConfigurationStateResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // getAsString fails for a JSON object or JSON null; any such failure, like any
                // thrown by the constructor, is rethrown wrapped in a JsonParseException.
                String stateName = json.getAsString();
                for (ConfigurationState state : ConfigurationState.values()) {
                    // Matching is exact and case-sensitive: "LATEST" maps to LATEST, while
                    // "latest" matches nothing, leaves the loop and reaches the "Unknown
                    // configuration state" exception below.
                    if (state.name().equals(stateName)) {
                        return new ConfigurationStateResponse(state);
                    }
                }
            } catch (Exception e) {
                throw new JsonParseException(e);
            }
            throw new JsonParseException("Unknown configuration state: " + json);
        }

        @Override
        public JsonElement serialize(ConfigurationStateResponse response, Type typeOfT, JsonSerializationContext context) {
            return response.getState() == null ? JsonNull.INSTANCE : new JsonPrimitive(response.getState().name());
        }
    }
}
