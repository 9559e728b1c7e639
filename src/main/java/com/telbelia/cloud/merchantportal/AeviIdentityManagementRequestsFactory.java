/*
 * Two identity calls, each returning a Retrofit Call that runs only when executed or enqueued.
 */
package com.telbelia.cloud.merchantportal;

import retrofit2.Call;

public interface AeviIdentityManagementRequestsFactory {

    Call<TokensResponse> authorize(String email, String password, boolean isPermanent);

    Call<TokensResponse> renewTokens(String refreshToken);
}
