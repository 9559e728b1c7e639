/*
 * Holds the accounts parsed from a reply whose body is a bare JSON array, and compares, hashes and
 * prints by that list alone. The nested deserializer does the parsing: Gson's context reads the
 * array as Account[], and the result is wrapped in a new AccountsResponse.
 */
package com.telbelia.cloud.merchantportal;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The accounts of the logged-in user. On the wire it is a bare JSON array of accounts.
 */
public class AccountsResponse implements AeviResponse {
    /**
     * The list exactly as passed to the constructor; no copy is made here.
     */
    private final List<Account> accounts;

    public AccountsResponse(List<Account> accounts) {
        this.accounts = accounts;
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(accounts, ((AccountsResponse) o).accounts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accounts);
    }

    @Override
    public String toString() {
        return "AccountsResponse{ accounts='" + accounts + "'}";
    }

    static class AccountsResponseDeserializer implements JsonDeserializer<AccountsResponse> {

        @Override
        public AccountsResponse deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            // getAsJsonArray throws IllegalStateException when the body is not an array, such as
            // an object envelope; an empty array gives an empty list.
            Account[] accountArray = context.deserialize(json.getAsJsonArray(), Account[].class);
            // Kept in an ArrayList: the response travels in a Bundle as Serializable.
            return new AccountsResponse(new ArrayList<>(Arrays.asList(accountArray)));
        }
    }
}
