/*
 * Retrofit Call factory for the merchant-portal API, where each reply arrives wrapped in
 * AeviResponseMessage around the operation's payload type. Every method except login takes the
 * bearer token as its first argument, and the remaining arguments become the request. The returned
 * Call runs only when executed or enqueued, so building one sends nothing.
 */
package com.telbelia.cloud.merchantportal;

import retrofit2.Call;

public interface AeviMerchantPortalRequestsFactory {

    /**
     * The only call without a token, since it takes credentials and an MFA token instead.
     */
    Call<AeviResponseMessage<LoginResponse>>                   login(String email, String password, String mfaToken);
    Call<AeviResponseMessage<ConfigurationNamesResponse>>      getAvailableConfigurationNames(String token, String userId);
    Call<AeviResponseMessage<AccountsResponse>>                getAccounts(String token, String userId);
    /**
     * The only call with a version argument in addition to the user and account ids.
     */
    Call<AeviResponseMessage<BranchesResponse>>                selectAccount(String token, String userId, String accountId, String version);
    Call<AeviResponseMessage<BranchesResponse>>                getBranches(String token, String accountId);
    Call<AeviResponseMessage<ConfigurationNames>>              getConfigurations(String token, String branchId, String hardwareId);
    Call<AeviResponseMessage<Configuration>>                   getConfiguration(String token, String configName);
    /**
     * Write operations answer with EmptyResponse, whose deserializer GSON registers in the
     * factory.
     */
    Call<AeviResponseMessage<EmptyResponse>>                   saveConfiguration(String token, Configuration configuration);
    Call<AeviResponseMessage<ConfigurationStateResponse>>      checkConfiguration(String token, String branchId, String configuration);
    Call<AeviResponseMessage<EmptyResponse>>                   save(String token, Event event);
    Call<AeviResponseMessage<EventResponse>>                   getEvent(String token, String eventId);
    /**
     * Filtering, pagination and sorting are passed as objects together in one call.
     */
    Call<AeviResponseMessage<EventsResponse>>                  getEvents(String token, Filtering filtering, Pagination pagination, Sorting sorting);
    Call<AeviResponseMessage<TerminalsResponse>>               getTerminals(String token, String accountId, String branchId);
    Call<AeviResponseMessage<ReceiptResponse>>                 getCustomerReceipt(String token, String id);
    Call<AeviResponseMessage<ReceiptResponse>>                 getMerchantReceipt(String token, String id);
    Call<AeviResponseMessage<ReceiptResponse>>                 getSaleReceipt(String token, String id);
    Call<AeviResponseMessage<ImageId>>                         saveImage(String token, ImageData imageData);
    Call<AeviResponseMessage<ImageData>>                       getImage(String token, String id);
    /**
     * Needs only the token.
     */
    Call<AeviResponseMessage<EmptyResponse>>                   releaseLicence(String token);
}
