/*
 * Declares the HTTP endpoints that Retrofit turns into calls. Every method is a POST whose JSON
 * body is an AeviRequestMessage and whose reply is parsed into an AeviResponseMessage of the
 * matching payload type. Reads also use POST and carry their parameters in the body, not in the
 * query string. Paths have no leading slash, so they resolve beneath the base URL's path instead
 * of replacing it. Every method except login passes the token as the complete Authorization header
 * value, so any scheme prefix must already be in the string.
 */
package com.telbelia.cloud.merchantportal;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

interface AeviMerchantPortalService {

    @POST("secured/configuration/check")
    Call<AeviResponseMessage<ConfigurationStateResponse>> checkConfiguration(
            @Header("Authorization") String bearerJwt,
            @Body AeviRequestMessage<CheckConfigurationReguest> message);

    /**
     * The body is the envelope around a bare username string rather than a request object.
     */
    @POST("secured/account/list")
    Call<AeviResponseMessage<AccountsResponse>> getAccounts(
            @Header("Authorization") String bearerJwt,
            @Body AeviRequestMessage<String> message);

    /**
     * The body is the envelope around a bare account id string.
     */
    @POST("secured/branch/list")
    Call<AeviResponseMessage<BranchesResponse>> getBranches(
            @Header("Authorization") String bearerJwt,
            @Body AeviRequestMessage<String> message);

    @POST("secured/configuration")
    Call<AeviResponseMessage<Configuration>> getConfiguration(
            @Header("Authorization") String bearerJwt,
            @Body AeviRequestMessage<GetConfigurationRequest> message);

    @Deprecated
    @POST("secured/configuration/names")
    Call<AeviResponseMessage<ConfigurationNamesResponse>> getConfigurationNames(
            @Header("Authorization") String bearerJwt,
            @Body AeviRequestMessage<ConfigurationNamesRequest> message);

    @POST("secured/branch/configuration/names")
    Call<AeviResponseMessage<ConfigurationNames>> getConfigurations(
            @Header("Authorization") String bearerJwt,
            @Body AeviRequestMessage<ConfigurationNamesForBranchReguest> message);

    @POST("secured/event/receipt/customer")
    Call<AeviResponseMessage<ReceiptResponse>> getCustomerReceipt(
            @Header("Authorization") String bearerJwt,
            @Body AeviRequestMessage<EventReguest> message);

    @POST("secured/event")
    Call<AeviResponseMessage<EventResponse>> getEvent(
            @Header("Authorization") String bearerJwt,
            @Body AeviRequestMessage<EventReguest> message);

    @POST("secured/event/list")
    Call<AeviResponseMessage<EventsResponse>> getEvents(
            @Header("Authorization") String bearerJwt,
            @Body AeviRequestMessage<EventsReguest> message);

    @POST("secured/image")
    Call<AeviResponseMessage<ImageData>> getImage(
            @Header("Authorization") String bearerJwt,
            @Body AeviRequestMessage<ImageId> message);

    @POST("secured/event/receipt/merchant")
    Call<AeviResponseMessage<ReceiptResponse>> getMerchantReceipt(
            @Header("Authorization") String bearerJwt,
            @Body AeviRequestMessage<EventReguest> message);

    @POST("secured/event/receipt/sale")
    Call<AeviResponseMessage<ReceiptResponse>> getSaleReceipt(
            @Header("Authorization") String bearerJwt,
            @Body AeviRequestMessage<EventReguest> message);

    @POST("secured/terminal/list")
    Call<AeviResponseMessage<TerminalsResponse>> getTerminals(
            @Header("Authorization") String bearerJwt,
            @Body AeviRequestMessage<TerminalsReguest> message);

    /**
     * No Authorization parameter: this endpoint sits outside the "secured/" prefix and is called
     * with credentials only.
     */
    @POST("login")
    Call<AeviResponseMessage<LoginResponse>> login(@Body AeviRequestMessage<LoginRequest> message);

    /**
     * Even with nothing to send, the envelope around EmptyRequest is posted so the body keeps the
     * same shape as other calls.
     */
    @POST("secured/license/release")
    Call<AeviResponseMessage<EmptyResponse>> releaseLicence(
            @Header("Authorization") String bearerJwt,
            @Body AeviRequestMessage<EmptyRequest> message);

    /**
     * The parameter is named configuration but holds the whole envelope, like the message
     * parameters of the other methods.
     */
    @POST("secured/configuration/save")
    Call<AeviResponseMessage<EmptyResponse>> saveConfiguration(
            @Header("Authorization") String bearerJwt,
            @Body AeviRequestMessage<Configuration> configuration);

    @POST("secured/event/save")
    Call<AeviResponseMessage<EmptyResponse>> saveEvent(
            @Header("Authorization") String bearerJwt,
            @Body AeviRequestMessage<Event> message);

    @POST("secured/image/save")
    Call<AeviResponseMessage<ImageId>> saveImage(
            @Header("Authorization") String bearerJwt,
            @Body AeviRequestMessage<ImageData> message);

    /**
     * The reply type matches getBranches, so selecting an account yields that account's branches
     * in the same form.
     */
    @POST("secured/select-account")
    Call<AeviResponseMessage<BranchesResponse>> selectAccount(
            @Header("Authorization") String bearerJwt,
            @Body AeviRequestMessage<SelectAccountRequest> message);

}
