/*
 * Holds what a login returns: a JWT, a secret and a list of accounts. All three are set once
 * through the package-private constructor and are never checked.
 */
package com.telbelia.cloud.merchantportal;

import java.util.List;

public class LoginResponse implements AeviResponse {

    private final String jwt;
    private final String secret;
    private final List<Account> accounts;

    LoginResponse(String jwt, String secret, List<Account> accounts) {
        this.jwt = jwt;
        this.secret = secret;
        this.accounts = accounts;
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    /**
     * Prefixes the JWT with "Bearer "; a null JWT yields "Bearer null". The secret has no getter.
     */
    public String getBearerJwt() {
        return "Bearer " + this.jwt;
    }

    /**
     * jwt and secret pass through Utils.getMaskedToken, while accounts print through the list's
     * own toString, wrapped in quotes.
     */
    @Override
    public String toString() {
        final String maskedJwt = Utils.getMaskedToken(jwt);
        final String maskedSecret = Utils.getMaskedToken(secret);
        return "LoginResponse{" +
                "jwt='" + maskedJwt + '\'' +
                ", secret='" + maskedSecret + '\'' +
                ", accounts='" + accounts + '\'' +
                '}';
    }
}
