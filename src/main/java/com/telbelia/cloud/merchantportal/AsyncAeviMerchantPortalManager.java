/*
 * Turns each portal operation into an enqueued request whose result reaches the caller's listener
 * through a wrapping callback. Authorize and renewTokens build their requests with the
 * identity-management factory, and every other method uses the merchant-portal factory. Most
 * portal calls read the bearer JWT from the shared MerchantPortal singleton as the request is
 * built, so a token pair must already be stored there. Login instead takes its tokens from the
 * caller. On success, authorize and renewTokens write the new token pair into that singleton,
 * which supplies the later calls.
 */
package com.telbelia.cloud.merchantportal;

class AsyncAeviMerchantPortalManager implements AeviMerchantPortalManager {
    /**
     * Despite its name this holds the merchant-portal request factory; every method except
     * authorize and renewTokens builds its request here.
     */
    private final AeviMerchantPortalRequestsFactory aeviMerchantPortalManager;
    /**
     * Used only by authorize and renewTokens, and both route their TokensResponse through
     * TokensResponseListsener.
     */
    private final AeviIdentityManagementRequestsFactory aeviIdentityManagementManager;

    AsyncAeviMerchantPortalManager(AeviMerchantPortalRequestsFactory aeviMerchantPortalManager,
                                   AeviIdentityManagementRequestsFactory aeviIdentityManagementManager) {
        this.aeviMerchantPortalManager = aeviMerchantPortalManager;
        this.aeviIdentityManagementManager = aeviIdentityManagementManager;
    }

    @Override
    public void authorize(OnAeviIdmResponseCallback<IdmEmptyResponse> callback, String email, String password, boolean rememberMe) {
        // The caller's listener is wrapped twice: TokensResponseListsener stores the tokens and
        // reports an empty response, and the outer AeviIdmResponseCallback is the object enqueue
        // receives.
        AeviIdmResponseCallback<TokensResponse> callbackFilter = new AeviIdmResponseCallback<>(new TokensResponseListsener(callback));
        // No stored token is read here, so this can run before MerchantPortal holds any token
        // pair.
        aeviIdentityManagementManager.authorize(email, password, rememberMe).enqueue(callbackFilter);
    }

    @Override
    public void checkConfiguration(OnAeviResponseCallback<ConfigurationStateResponse> callback, String accountId, String configuration) {
        AeviResponseCallback<ConfigurationStateResponse> callbackFilter = new AeviResponseCallback<>(callback);
        // The JWT is evaluated as an argument before the request is built, so a renewal finishing
        // later does not change a request already enqueued. If getIdmToken() returns null, the
        // chained call throws here, nothing is enqueued and the callback is never told.
        aeviMerchantPortalManager.checkConfiguration(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), accountId, configuration).enqueue(callbackFilter);
    }

    @Override
    public void getAccounts(OnAeviResponseCallback<AccountsResponse> callback, String filter) {
        AeviResponseCallback<AccountsResponse> callbackFilter = new AeviResponseCallback<>(callback);
        aeviMerchantPortalManager.getAccounts(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), filter).enqueue(callbackFilter);
    }

    @Override
    @Deprecated
    public void getAvailableConfigurationNames(OnAeviResponseCallback<ConfigurationNamesResponse> callback, String accountId) {
        AeviResponseCallback<ConfigurationNamesResponse> callbackFilter = new AeviResponseCallback<>(callback);
        // Marked deprecated yet still delegates exactly like the other token-bearing calls.
        aeviMerchantPortalManager.getAvailableConfigurationNames(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), accountId).enqueue(callbackFilter);
    }

    @Override
    public void getBranches(OnAeviResponseCallback<BranchesResponse> callback, String filter) {
        AeviResponseCallback<BranchesResponse> callbackFilter = new AeviResponseCallback<>(callback);
        aeviMerchantPortalManager.getBranches(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), filter).enqueue(callbackFilter);
    }

    @Override
    public void getConfiguration(OnAeviResponseCallback<Configuration> callback, String name) {
        AeviResponseCallback<Configuration> callbackFilter = new AeviResponseCallback<>(callback);
        aeviMerchantPortalManager.getConfiguration(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), name).enqueue(callbackFilter);
    }

    @Override
    public void getConfigurations(OnAeviResponseCallback<ConfigurationNames> callback, String accountName, String branchName) {
        AeviResponseCallback<ConfigurationNames> callbackFilter = new AeviResponseCallback<>(callback);
        aeviMerchantPortalManager.getConfigurations(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), accountName, branchName).enqueue(callbackFilter);
    }

    @Override
    public void getCustomerReceipt(OnAeviResponseCallback<ReceiptResponse> callback, String receiptId) {
        AeviResponseCallback<ReceiptResponse> callbackFilter = new AeviResponseCallback<>(callback);
        aeviMerchantPortalManager.getCustomerReceipt(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), receiptId).enqueue(callbackFilter);
    }

    @Override
    public void getEvent(OnAeviResponseCallback<EventResponse> callback, String eventId) {
        AeviResponseCallback<EventResponse> callbackFilter = new AeviResponseCallback<>(callback);
        aeviMerchantPortalManager.getEvent(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), eventId).enqueue(callbackFilter);
    }

    @Override
    public void getEvents(OnAeviResponseCallback<EventsResponse> callback, Filtering filtering, Pagination pagination, Sorting sorting) {
        AeviResponseCallback<EventsResponse> callbackFilter = new AeviResponseCallback<>(callback);
        // Filtering, pagination and sorting are handed to the factory unchanged, and none of them
        // is checked for null here.
        aeviMerchantPortalManager.getEvents(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), filtering, pagination, sorting).enqueue(callbackFilter);
    }

    @Override
    public void getImage(OnAeviResponseCallback<ImageData> callback, String imageType) {
        AeviResponseCallback<ImageData> callbackFilter = new AeviResponseCallback<>(callback);
        aeviMerchantPortalManager.getImage(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), imageType).enqueue(callbackFilter);
    }

    @Override
    public void getMerchantReceipt(OnAeviResponseCallback<ReceiptResponse> callback, String receiptId) {
        AeviResponseCallback<ReceiptResponse> callbackFilter = new AeviResponseCallback<>(callback);
        aeviMerchantPortalManager.getMerchantReceipt(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), receiptId).enqueue(callbackFilter);
    }

    @Override
    public void getSaleReceipt(OnAeviResponseCallback<ReceiptResponse> callback, String receiptId) {
        AeviResponseCallback<ReceiptResponse> callbackFilter = new AeviResponseCallback<>(callback);
        aeviMerchantPortalManager.getSaleReceipt(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), receiptId).enqueue(callbackFilter);
    }

    @Override
    public void getTerminals(OnAeviResponseCallback<TerminalsResponse> callback, String accountId, String branchId) {
        AeviResponseCallback<TerminalsResponse> callbackFilter = new AeviResponseCallback<>(callback);
        aeviMerchantPortalManager.getTerminals(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), accountId, branchId).enqueue(callbackFilter);
    }

    @Override
    public void login(OnAeviResponseCallback<LoginResponse> callback, String rootToken, String idmToken, String appId) {
        AeviResponseCallback<LoginResponse> callbackFilter = new AeviResponseCallback<>(callback);
        // The one portal call that reads nothing from the singleton, because the root token, IDM
        // token and app id all come from the caller.
        aeviMerchantPortalManager.login(rootToken, idmToken, appId).enqueue(callbackFilter);
    }

    @Override
    public void releaseLicence(OnAeviResponseCallback<EmptyResponse> callback) {
        AeviResponseCallback<EmptyResponse> callbackFilter = new AeviResponseCallback<>(callback);
        aeviMerchantPortalManager.releaseLicence(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt()).enqueue(callbackFilter);
    }

    @Override
    public void renewTokens(OnAeviIdmResponseCallback<IdmEmptyResponse> callback) {
        AeviIdmResponseCallback<TokensResponse> callbackFilter = new AeviIdmResponseCallback<>(new TokensResponseListsener(callback));
        // Sends the stored refresh token rather than the bearer JWT. On success both stored values
        // are replaced, and later calls build their requests with the new JWT.
        aeviIdentityManagementManager
                .renewTokens(MerchantPortal.getInstance().getIdmToken().getRefreshToken()).enqueue(callbackFilter);
    }

    @Override
    public void save(OnAeviResponseCallback<EmptyResponse> callback, Event event) {
        AeviResponseCallback<EmptyResponse> callbackFilter = new AeviResponseCallback<>(callback);
        aeviMerchantPortalManager.save(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), event).enqueue(callbackFilter);
    }

    @Override
    public void saveConfiguration(OnAeviResponseCallback<EmptyResponse> callback, Configuration configuration) {
        AeviResponseCallback<EmptyResponse> callbackFilter = new AeviResponseCallback<>(callback);
        aeviMerchantPortalManager.saveConfiguration(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), configuration).enqueue(callbackFilter);
    }

    @Override
    public void saveImage(OnAeviResponseCallback<ImageId> callback, ImageData imageData) {
        AeviResponseCallback<ImageId> callbackFilter = new AeviResponseCallback<>(callback);
        aeviMerchantPortalManager.saveImage(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), imageData).enqueue(callbackFilter);
    }

    @Override
    public void selectAccount(OnAeviResponseCallback<BranchesResponse> callback, String accountId, String branchId) {
        AeviResponseCallback<BranchesResponse> callbackFilter = new AeviResponseCallback<>(callback);
        // Also reads the app id from the singleton, so both it and the token pair must be set
        // before this call.
        aeviMerchantPortalManager.selectAccount(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), MerchantPortal.getInstance().getAppId(), accountId, branchId)
                .enqueue(callbackFilter);
    }

    /**
     * Inner class that converts a TokensResponse into an IdmEmptyResponse, so the tokens reach
     * only MerchantPortal and never the caller's listener.
     */
    private class TokensResponseListsener implements OnAeviIdmResponseCallback<TokensResponse> {
        private OnAeviIdmResponseCallback<IdmEmptyResponse> callback;

        public TokensResponseListsener(OnAeviIdmResponseCallback<IdmEmptyResponse> callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(Throwable t) {
            // A failure is passed straight through, and the stored tokens are left as they were.
            callback.onFailure(t);
        }

        @Override
        public void onSuccessfulResponse(TokensResponse response) {
            // The tokens are stored before the caller is notified, so code run from the success
            // callback already sees the new pair.
            MerchantPortal.getInstance().setIdmTokens(response.getToken(), response.getRefreshToken());
            callback.onSuccessfulResponse(new IdmEmptyResponse());
        }
    }
}
