package com.telbelia.cloud.merchantportal;

/**
 * Reply of the identity server to authorize and renew-tokens: the access token and the refresh
 * token, read by Gson from the raw JSON (no envelope).
 */
public class TokensResponse implements IdmResponse {
    private final String token;
    private final String refreshToken;

    public TokensResponse(String token, String refreshToken) {
        this.token = token;
        this.refreshToken = refreshToken;
    }

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * The value of the Authorization header for the access token.
     */
    public String getBearerJwt() {
        return "Bearer " + token;
    }

    @Override
    public String toString() {
        return "TokensResponse{" + "token='" + Utils.getMaskedToken(token) + '\'' +
                ", refreshToken='" + Utils.getMaskedToken(refreshToken) + '\'' + '}';
    }
}
