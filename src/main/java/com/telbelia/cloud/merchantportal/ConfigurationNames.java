/*
 * Holds a list of ConfigurationName entries as a response. Its nested deserializer builds one from
 * a JSON array by letting the Gson context turn each element into a ConfigurationName. The getter
 * hands back the stored list itself, so that list's own mutability decides what callers may do
 * with it.
 */
package com.telbelia.cloud.merchantportal;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

public class ConfigurationNames implements AeviResponse {

    private final List<ConfigurationName> configurationNames;

    /**
     * The list is stored as given, not copied, so later changes made by the caller show up through
     * getConfigurationNames and in equals, hashCode and toString.
     */
    public ConfigurationNames(List<ConfigurationName> configurationNames) {
        Objects.requireNonNull(configurationNames, "configurationNames == null");
        this.configurationNames = configurationNames;
    }

    public List<ConfigurationName> getConfigurationNames() {
        return configurationNames;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConfigurationNames that = (ConfigurationNames) o;
        return Objects.equals(configurationNames, that.configurationNames);
    }

    @Override
    public int hashCode() {
        return Objects.hash(configurationNames);
    }

    @Override
    public String toString() {
        return "ConfigurationNames{ configurationNames='" + configurationNames + "'}";
    }

    /**
     * Deserializes the element from json.getAsJsonArray() as a ConfigurationName array. It is wrapped in a
     * fixed-size list backed by that array, so add and remove on the result fail.
     */
    static class CofigurationNamesResponseDeserializer implements JsonDeserializer<ConfigurationNames> {

        @Override
        public ConfigurationNames deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // getAsJsonArray throws IllegalStateException when the element is not a JSON array,
            // for example a JSON object, and that exception is not turned into a
            // JsonParseException here.
            ConfigurationName[] names = context.deserialize(json.getAsJsonArray(), ConfigurationName[].class);
            return new ConfigurationNames(Arrays.asList(names));
        }
    }
}
