/*
 * Holds the email, password and long-term-validity flag of an identity-management sign-in, and the
 * constructor rejects a null email or password with a NullPointerException.
 */
package com.telbelia.cloud.merchantportal;

import java.util.Objects;

public class AuthorizeRequest implements IdmRequest {
    private final String email;
    private final String password;
    private final boolean longTermValidity;

    public AuthorizeRequest(String email, String password, boolean longTermValidity) {
        this.email = Objects.requireNonNull(email, "email == null");
        this.password = Objects.requireNonNull(password, "password == null");
        this.longTermValidity = longTermValidity;
    }

    @Override
    public String toString() {
        // The password is printed as a fixed mask, so logging this object never reveals it, while
        // the email is printed as given.
        return "AuthorizeRequest{" +
                "email='" + email + '\'' +
                ", password='***'" +
                ", longTermValidity=" + longTermValidity +
                '}';
    }
}
