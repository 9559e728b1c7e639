/*
 * Adapts plain token arguments into request bodies for the identity service. The constructor
 * builds one Retrofit instance over the given base URL, client and Gson converter, and both
 * methods only wrap their arguments and return the service's Call without running it.
 */
package com.telbelia.cloud.merchantportal;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class AeviIdentityManagementRequestsFactoryImpl implements AeviIdentityManagementRequestsFactory {

    private final AeviIdentityManagementService service;

    AeviIdentityManagementRequestsFactoryImpl(String baseUrl, OkHttpClient okHttpClient, Gson gson) {
        Objects.requireNonNull(baseUrl, "baseUrl == null");
        Objects.requireNonNull(okHttpClient, "okHttpClient == null");
        Objects.requireNonNull(gson, "gson == null");

        // The base URL must already end in '/'; AeviIdentityManagementManagerFactory supplies it
        // that way.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build();
        // Retrofit creates the implementation of the annotated service interface once, and both
        // methods reuse it.
        service = retrofit.create(AeviIdentityManagementService.class);
    }

    @Override
    public Call<TokensResponse> authorize(String email, String password, boolean isPermanent) {
        Objects.requireNonNull(email, "email == null");
        Objects.requireNonNull(password, "password == null");
        // isPermanent is passed through unchanged into the request body.
        AuthorizeRequest request = new AuthorizeRequest(email, password, isPermanent);
        return service.authorize(request);
    }

    @Override
    public Call<TokensResponse> renewTokens(String refreshToken) {
        Objects.requireNonNull(refreshToken, "refreshToken == null");
        RefreshTokenRequest request = new RefreshTokenRequest(refreshToken);
        return service.renewTokens(request);
    }

}
