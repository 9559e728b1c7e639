/*
 * Response holding configuration names as plain strings. The nested deserializer reads a JSON
 * array of strings and feeds it into the varargs constructor, and the getter exposes the names
 * only through a read-only view.
 */
package com.telbelia.cloud.merchantportal;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConfigurationNamesResponse implements AeviResponse {

    private final List<String> configurationNames;

    /**
     * Arrays.asList wraps the given array without copying, so if a caller passes an existing
     * String[] and later changes an element, the stored list changes too; calling with no
     * arguments gives an empty list.
     */
    public ConfigurationNamesResponse(String... values) {
        Objects.requireNonNull(values, "values == null");
        configurationNames = Arrays.asList(values);
    }

    public List<String> getConfigurationNames() {
        return Collections.unmodifiableList(configurationNames);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConfigurationNamesResponse that = (ConfigurationNamesResponse) o;
        // Comparison is by list, so order counts: names "a","b" are not equal to "b","a".
        return Objects.equals(configurationNames, that.configurationNames);
    }

    @Override
    public int hashCode() {
        return Objects.hash(configurationNames);
    }

    @Override
    public String toString() {
        return "ConfigurationNamesResponse{" +
                "configurationNames=" + configurationNames +
                '}';
    }

    /**
     * Reads the element from json.getAsJsonArray() as a string array and passes it through the varargs
     * constructor.
     */
    static class ConfigurationNamesResponseDeserializer implements JsonDeserializer<ConfigurationNamesResponse> {

        @Override
        public ConfigurationNamesResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String[] values = context.deserialize(json.getAsJsonArray(), String[].class);
            return new ConfigurationNamesResponse(values);
        }
    }
}
