/*
 * Retrofit endpoints for the identity service; each POSTs its request object as a JSON body.
 */
package com.telbelia.cloud.merchantportal;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

interface AeviIdentityManagementService {
    @POST("authorize")
    Call<TokensResponse> authorize(@Body AuthorizeRequest authorize);

    @POST("renew-tokens")
    Call<TokensResponse> renewTokens(@Body RefreshTokenRequest authorize);
}
