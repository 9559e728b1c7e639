/*
 * Wraps the refresh token sent to renew tokens; the constructor rejects null, and toString passes
 * the token through Utils.getMaskedToken before printing.
 */
package com.telbelia.cloud.merchantportal;

/**
 * Body of renew-tokens: the stored refresh token.
 */
public class RefreshTokenRequest implements IdmRequest {
    private final String refreshToken;

    public RefreshTokenRequest(String refreshToken) {
        this.refreshToken = Objects.requireNonNull(refreshToken, "refreshToken == null");
    }

    @Override
    public String toString() {
        return "RefreshTokenRequest{" + "refreshToken='" + Utils.getMaskedToken(refreshToken) + '\'' + '}';
    }
}
