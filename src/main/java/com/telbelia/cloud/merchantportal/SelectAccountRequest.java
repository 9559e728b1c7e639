/*
 * Immutable request carrying an app id, a username and an account id, all required to be non-null
 * at construction; toString lists the three values.
 */
package com.telbelia.cloud.merchantportal;

public class SelectAccountRequest implements AeviRequest {
    private final String appId;
    private final String username;
    private final String accountId;

    /**
     * Fails on the first null argument, checked in the order appId, username, accountId, with a
     * message naming that argument.
     */
    public SelectAccountRequest(String appId, String username, String accountId) {
        Objects.requireNonNull(appId, "appId == null");
        Objects.requireNonNull(username, "username == null");
        Objects.requireNonNull(accountId, "accountId == null");
        this.appId = appId;
        this.username = username;
        this.accountId = accountId;
    }

    @Override
    public String toString() {
        return "SelectAccountRequest{" +
                "appId='" + appId + '\'' +
                ", username='" + username + '\'' +
                ", accountId='" + accountId + '\'' +
                '}';
    }
}
