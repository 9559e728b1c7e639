/*
 * An immutable, serializable pair of configuration id and name that is equal to another only when
 * both strings match; null fields are tolerated by equals and hashCode through Objects.
 */
package com.telbelia.cloud.merchantportal;

import java.io.Serializable;

/**
 * One configuration available for a branch: its id and its name.
 */
public class ConfigurationName implements Serializable {
    private final String id;
    private final String name;

    public ConfigurationName(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConfigurationName that = (ConfigurationName) o;
        // Two entries with the same id but different names are not equal.
        return Objects.equals(id, that.id) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "ConfigurationName{" + "id='" + id + '\'' + ", name='" + name + '\'' + '}';
    }
}
