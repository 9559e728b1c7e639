/*
 * Immutable account record of id, name and role, serializable, with value equality over all three
 * fields.
 */
package com.telbelia.cloud.merchantportal;

import java.io.Serializable;

public class Account implements Serializable {

    private final String accountId;
    private final String name;
    private final String role;

    public Account(String accountId, String name, String role) {
        this.accountId = accountId;
        this.name = name;
        this.role = role;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    /**
     * Compares exact classes, so a subclass instance never equals an Account; null fields count as
     * equal only to null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Account account = (Account) o;
        return Objects.equals(accountId, account.accountId) &&
                Objects.equals(name, account.name) &&
                Objects.equals(role, account.role);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal accounts give equal hash
        // codes.
        return Objects.hash(accountId, name, role);
    }

    @Override
    public String toString() {
        return "Account{" + "accountId='" + accountId + '\'' + ", name='" + name + '\'' + ", role='" + role + '\'' + '}';
    }
}
