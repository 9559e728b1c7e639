/*
 * Wraps a single substring as a request read through getValue; it defines no equals or hashCode,
 * so two instances holding the same substring are still unequal.
 */
package com.telbelia.cloud.merchantportal;

class ConfigurationNamesRequest implements AeviRequest, OnlyStringRequest {

    private final String substring;

    public ConfigurationNamesRequest(String substring) {
        this.substring = substring;
    }

    public String getValue() {
        return substring;
    }

    @Override
    public String toString() {
        return "ConfigurationNamesRequest{" +
                "substring='" + substring + '\'' +
                '}';
    }
}
