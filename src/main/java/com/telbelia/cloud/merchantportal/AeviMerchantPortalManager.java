/*
 * Asynchronous merchant-portal operations, each reporting through the callback given as its first
 * argument. The two identity calls use the IDM callback type and return IdmEmptyResponse, while
 * the portal calls use OnAeviResponseCallback with the response type of each operation. Other
 * arguments are the ids and objects that each request sends.
 */
package com.telbelia.cloud.merchantportal;

public interface AeviMerchantPortalManager {

    /**
     * Token operations: authorize takes credentials and a remember-me flag, and renewTokens takes
     * no argument besides the callback.
     */
    void authorize(OnAeviIdmResponseCallback<IdmEmptyResponse> callback, String email, String password, boolean rememberMe);
    void renewTokens(OnAeviIdmResponseCallback<IdmEmptyResponse> callback);
    /**
     * Deprecated, with the account and configuration calls below as the remaining operations; new
     * code should not depend on login or getAvailableConfigurationNames.
     */
    @Deprecated
    void login(OnAeviResponseCallback<LoginResponse> callback, String login, String password, String mfaToken);
    @Deprecated
    void getAvailableConfigurationNames(OnAeviResponseCallback<ConfigurationNamesResponse> callback, String userId);
    void getAccounts(OnAeviResponseCallback<AccountsResponse> callback, String userId);
    /**
     * Needs both the user and the account, and answers with the account's branches, the same type
     * as getBranches.
     */
    void selectAccount(OnAeviResponseCallback<BranchesResponse> callback, String userId, String accountId);
    void getBranches(OnAeviResponseCallback<BranchesResponse> callback, String accountId);
    void getConfigurations(OnAeviResponseCallback<ConfigurationNames> callback, String branchId, String hardwareId);
    void getConfiguration(OnAeviResponseCallback<Configuration> callback, String configurationName);
    void saveConfiguration(OnAeviResponseCallback<EmptyResponse> callback, Configuration configuration);
    void checkConfiguration(OnAeviResponseCallback<ConfigurationStateResponse> callback, String branchId, String hardwareId);
    void save(OnAeviResponseCallback<EmptyResponse> callback, Event event);
    void getEvent(OnAeviResponseCallback<EventResponse> callback, String eventId);
    /**
     * Events are queried through filter, paging and sort objects in one call.
     */
    void getEvents(OnAeviResponseCallback<EventsResponse> callback, Filtering filtering, Pagination pagination, Sorting sorting);
    void getTerminals(OnAeviResponseCallback<TerminalsResponse> callback, String accountId, String branchId);
    void getCustomerReceipt(OnAeviResponseCallback<ReceiptResponse> callback, String receiptId);
    void getMerchantReceipt(OnAeviResponseCallback<ReceiptResponse> callback, String receiptId);
    void getSaleReceipt(OnAeviResponseCallback<ReceiptResponse> callback, String receiptId);
    void saveImage(OnAeviResponseCallback<ImageId> callback, ImageData imageData);
    void getImage(OnAeviResponseCallback<ImageData> callback, String id);
    /**
     * Takes nothing but the callback.
     */
    void releaseLicence(OnAeviResponseCallback<EmptyResponse> callback);
}
