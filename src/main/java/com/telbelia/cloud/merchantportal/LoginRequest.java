/*
 * Carries the app id, username and password for a login call; all three are required and cannot be
 * changed after construction.
 */
package com.telbelia.cloud.merchantportal;

public class LoginRequest implements AeviRequest {

    private final String appId;
    private final String username;
    private final String password;

    /**
     * Each value is checked against null before any of them is stored.
     */
    public LoginRequest(String appId, String username, String password) {
        Objects.requireNonNull(appId, "appId == null");
        Objects.requireNonNull(username, "username == null");
        Objects.requireNonNull(password, "password == null");

        this.appId = appId;
        this.username = username;
        this.password = password;
    }

    /**
     * Prints a fixed "****" in place of the password, so the password itself never appears in this
     * text; appId and username print as given.
     */
    @Override
    public String toString() {
        return "Login{" +
                "appId='" + appId + '\'' +
                ", username='" + username + '\'' +
                ", password='" + "****" + '\'' +
                '}';
    }
}
