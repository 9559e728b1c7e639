package com.telbelia.cloud.merchantportal;

final class Utils {

    private Utils() {
    }

    /**
     * Keeps the first and last four characters of a token for logs; shorter tokens are masked
     * whole. A null token stays "null".
     */
    static String getMaskedToken(String token) {
        if (token == null) {
            return "null";
        }
        if (token.length() <= 8) {
            return "****";
        }
        return token.substring(0, 4) + "****" + token.substring(token.length() - 4);
    }
}
