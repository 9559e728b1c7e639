/*
 * Immutable request value carrying a configuration id and an app configuration date, both kept as
 * plain strings, with equality, hashing and toString all built from those two fields.
 */
package com.telbelia.cloud.merchantportal;

public class CheckConfigurationReguest implements AeviRequest {

    private final String configId;

    private final String appConfigDate;

    /**
     * Both arguments are checked with requireNonNull before either field is assigned;
     * appConfigDate is stored exactly as given and is never parsed into a date here.
     */
    public CheckConfigurationReguest(String configId, String appConfigDate) {
        Objects.requireNonNull(configId, "configId == null");
        Objects.requireNonNull(appConfigDate, "appConfigDate == null");
        this.configId = configId;
        this.appConfigDate = appConfigDate;
    }

    public String getConfigId() {
        return configId;
    }

    public String getAppConfigDate() {
        return appConfigDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CheckConfigurationReguest reguest = (CheckConfigurationReguest) o;
        // Equality needs both fields to match, and hashCode hashes the same two fields in the same
        // order, so equal requests always share a hash code.
        return Objects.equals(configId, reguest.configId) &&
                Objects.equals(appConfigDate, reguest.appConfigDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(configId, appConfigDate);
    }

    @Override
    public String toString() {
        return "CheckConfigurationReguest{" +
                "configId='" + configId + '\'' +
                ", appConfigDate='" + appConfigDate + '\'' +
                '}';
    }
}
