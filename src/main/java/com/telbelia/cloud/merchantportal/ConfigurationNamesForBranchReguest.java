/*
 * Immutable request value naming a branch and an optional name substring, compared and hashed on
 * both fields.
 */
package com.telbelia.cloud.merchantportal;

public class ConfigurationNamesForBranchReguest implements AeviRequest {

    private final String branchId;

    private final String nameSubstring;

    /**
     * Only branchId goes through requireNonNull; nameSubstring is stored as given and may be null,
     * which toString prints as 'null' between the quotes.
     */
    public ConfigurationNamesForBranchReguest(String branchId, String nameSubstring) {
        Objects.requireNonNull(branchId, "branchId == null");
        this.branchId = branchId;
        this.nameSubstring = nameSubstring;
    }

    public String getBranchId() {
        return branchId;
    }

    public String getNameSubstring() {
        return nameSubstring;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConfigurationNamesForBranchReguest that = (ConfigurationNamesForBranchReguest) o;
        return Objects.equals(branchId, that.branchId) &&
                Objects.equals(nameSubstring, that.nameSubstring);
    }

    @Override
    public int hashCode() {
        return Objects.hash(branchId, nameSubstring);
    }

    @Override
    public String toString() {
        return "ConfigurationNamesForBranchReguest{" +
                "branchId='" + branchId + '\'' +
                ", nameSubstring='" + nameSubstring + '\'' +
                '}';
    }
}
