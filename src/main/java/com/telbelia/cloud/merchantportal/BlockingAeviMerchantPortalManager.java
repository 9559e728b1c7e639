/*
 * Runs merchant-portal and identity-management requests built by two factories, executing each
 * Retrofit Call synchronously on the calling thread. Most public operations come in pairs: a
 * throwing form that returns the unwrapped payload, and a listener form that sends the same
 * outcome to a callback before returning. Merchant-portal calls go through execute, which unwraps
 * an AeviResponseMessage envelope and raises on HTTP or application failure; identity calls go
 * through executeIdm, which checks only the HTTP status. Token state lives on
 * MerchantPortal.getInstance(): authorize and renewTokens write new tokens there, and the other
 * merchant-portal calls except login read the bearer JWT from it while building each request.
 */
package com.telbelia.cloud.merchantportal;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Package-private with a protected constructor; apart from the two factories it keeps no state, so
 * all token handling goes through MerchantPortal.
 */
class BlockingAeviMerchantPortalManager implements AeviMerchantPortalManagerBlocking {
  /**
   * Builds the merchant-portal Calls, whose bodies are wrapped in AeviResponseMessage envelopes
   * and must be unwrapped by execute.
   */
  private final AeviMerchantPortalRequestsFactory aeviMerchantPortalRequestsFactory;
  /**
   * Builds the authorize and renewTokens Calls, whose bodies are bare IdmResponse types with no
   * envelope.
   */
  private final AeviIdentityManagementRequestsFactory aeviIdentityManagementRequestsFactory;

  protected BlockingAeviMerchantPortalManager(
      AeviMerchantPortalRequestsFactory aeviMerchantPortalRequestsFactory,
      AeviIdentityManagementRequestsFactory aeviIdentityManagementRequestsFactory
  ) {
    this.aeviMerchantPortalRequestsFactory = aeviMerchantPortalRequestsFactory;
    this.aeviIdentityManagementRequestsFactory = aeviIdentityManagementRequestsFactory;
  }

  /**
   * Unwraps a result in three steps: a non-2xx status becomes AeviCloudCommunicationException with
   * code, message, headers and error body; an envelope whose isOK() is false becomes
   * AeviFailedResponseException with the header's error messages; otherwise the inner response is
   * returned.
   */
  private <T extends AeviResponse> T execute(Call<AeviResponseMessage<T>> request)
      throws IOException, AeviCloudCommunicationException, AeviFailedResponseException {
    Response<AeviResponseMessage<T>> response = request.execute();

    // Retrofit's isSuccessful() is true only for codes 200 to 299, and for other codes body() is
    // empty while errorBody() holds the content, so this check must come before the body is read.
    if (!response.isSuccessful()) {
      throw new AeviCloudCommunicationException(response.code(), response.message(), response.headers(), response.errorBody());
    }

    AeviResponseMessage<T> aeviResponseMessage = response.body();

    // An HTTP 200 can still carry an application-level failure in the envelope header, which is
    // reported as a separate exception type from transport errors.
    if (!aeviResponseMessage.isOK()) {
      throw new AeviFailedResponseException(aeviResponseMessage.getHeader().getErrorMessages());
    }

    // When the envelope has no inner response the result is null, so callers of the throwing
    // forms, such as releaseLicence or save, can receive null on success.
    return aeviResponseMessage.hasResponse() ? aeviResponseMessage.getResponse() : null;
  }

  /**
   * Listener form: the call still runs synchronously, so the callback fires on the caller's thread
   * before this method returns. Reading the Response is left to AeviResponseCallback, and only an
   * IOException from execute() is caught and passed to onFailure.
   */
  private <T extends AeviResponse> void execute(Call<AeviResponseMessage<T>> request, OnAeviResponseCallback<T> callback) {
    try {
      Response<AeviResponseMessage<T>> response = request.execute();

      AeviResponseCallback<T> responseCallback = new AeviResponseCallback<>(callback);

      responseCallback.onResponse(request, response);
    } catch (IOException e) {
      callback.onFailure(e);
    }
  }

  /**
   * Identity variant: the body is the response type itself, so after the HTTP status check the
   * body is returned as is, with no envelope step and no AeviFailedResponseException.
   */
  private <T extends IdmResponse> T executeIdm(Call<T> request)
      throws IOException, AeviCloudCommunicationException {
    Response<T> response = request.execute();

    if (!response.isSuccessful()) {
      throw new AeviCloudCommunicationException(response.code(), response.message(), response.headers(), response.errorBody());
    }

    return response.body();
  }

  /**
   * Mirrors the listener form of execute for identity calls, wrapping the listener in
   * AeviIdmResponseCallback and catching only IOException.
   */
  private <T extends IdmResponse> void executeIdm(Call<T> request, OnAeviIdmResponseCallback<T> callback) {
    try {
      Response<T> response = request.execute();

      AeviIdmResponseCallback<T> responseCallback = new AeviIdmResponseCallback<>(callback);

      responseCallback.onResponse(request, response);
    } catch (IOException e) {
      callback.onFailure(e);
    }
  }

	/**
	 * Returns the raw Response with no status check, leaving the code, body and error body for the
	 * caller of the package-private *Int methods to read.
	 */
	private <T extends IdmResponse> Response<T> internalExecute(Call<T> request) throws IOException {

	  return request.execute();
	}

  /**
   * Exchanges credentials for a token pair and stores both tokens on MerchantPortal. The caller
   * receives only an empty response, so the tokens are reachable only through MerchantPortal.
   */
  @Override
  public IdmEmptyResponse authorize(String username, String password, boolean rememberMe)
      throws IOException, AeviCloudCommunicationException {
    TokensResponse response = executeIdm(aeviIdentityManagementRequestsFactory.authorize(username, password, rememberMe));

    // This runs only after executeIdm has returned, so a failed request throws first and leaves
    // any previously stored tokens in place.
    MerchantPortal.getInstance().setIdmTokens(response.getToken(), response.getRefreshToken());

    return new IdmEmptyResponse();
  }

  /**
   * The TokensResponseListsener wrapper stores the tokens on success and then gives the listener
   * an IdmEmptyResponse, matching the throwing form.
   */
  @Override
  public void authorize(OnAeviIdmResponseCallback<IdmEmptyResponse> listener, String username, String password, boolean rememberMe) {
    executeIdm(aeviIdentityManagementRequestsFactory.authorize(username, password, rememberMe),
        new TokensResponseListsener(listener));
  }

	/**
	 * Sends the same request as authorize but returns the unchecked Response and stores no tokens,
	 * so the caller must call setIdmTokens itself if it wants them kept.
	 */
	Response<TokensResponse> authorizeInt(String username, String password, boolean rememberMe) throws IOException {
		return internalExecute(aeviIdentityManagementRequestsFactory.authorize(username, password, rememberMe));
	}

	/**
	 * Like the merchant-portal operations below, this reads the bearer JWT from MerchantPortal
	 * each time a request is built, so a token renewed between calls is used by the next call.
	 */
	@Override
  public ConfigurationStateResponse checkConfiguration(String configurationId, String configurationName) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException {
    return execute(aeviMerchantPortalRequestsFactory.checkConfiguration(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), configurationId, configurationName));
  }

  @Override
  public void checkConfiguration(OnAeviResponseCallback<ConfigurationStateResponse> listener, String configurationId, String configurationName) {
    execute(aeviMerchantPortalRequestsFactory.checkConfiguration(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), configurationId, configurationName), listener);
  }

  @Override
  public AccountsResponse getAccounts(String filterName) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException {
    return execute(aeviMerchantPortalRequestsFactory.getAccounts(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), filterName));
  }

  @Override
  public void getAccounts(OnAeviResponseCallback<AccountsResponse> listener, String filterName) {
    execute(aeviMerchantPortalRequestsFactory.getAccounts(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), filterName), listener);
  }

  /**
   * Marked deprecated and, unlike the operations around it, offered only in listener form.
   */
  @Override
  @Deprecated
  public void getAvailableConfigurationNames(OnAeviResponseCallback<ConfigurationNamesResponse> listener, String source) {
    execute(aeviMerchantPortalRequestsFactory.getAvailableConfigurationNames(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), source), listener);
  }

  @Override
  public BranchesResponse getBranches(String accountId) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException {
    return execute(aeviMerchantPortalRequestsFactory.getBranches(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), accountId));
  }

  @Override
  public void getBranches(OnAeviResponseCallback<BranchesResponse> listener, String accountId) {
    execute(aeviMerchantPortalRequestsFactory.getBranches(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), accountId), listener);
  }

  @Override
  public Configuration getConfiguration(String id) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException {
    return execute(aeviMerchantPortalRequestsFactory.getConfiguration(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), id));
  }

  @Override
  public void getConfiguration(OnAeviResponseCallback<Configuration> listener, String id) {
    execute(aeviMerchantPortalRequestsFactory.getConfiguration(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), id), listener);
  }

  @Override
  public ConfigurationNames getConfigurations(String filterName, String defaultConfigurationId) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException {
    return execute(aeviMerchantPortalRequestsFactory.getConfigurations(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), filterName, defaultConfigurationId));
  }

  @Override
  public void getConfigurations(OnAeviResponseCallback<ConfigurationNames> listener, String filterName, String defaultConfigurationId) {
    execute(aeviMerchantPortalRequestsFactory.getConfigurations(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), filterName, defaultConfigurationId), listener);
  }

  @Override
  public ReceiptResponse getCustomerReceipt(String receiptId) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException {
    return execute(aeviMerchantPortalRequestsFactory.getCustomerReceipt(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), receiptId));
  }

  @Override
  public void getCustomerReceipt(OnAeviResponseCallback<ReceiptResponse> listener, String receiptId) {
    execute(aeviMerchantPortalRequestsFactory.getCustomerReceipt(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), receiptId), listener);
  }

  @Override
  public EventResponse getEvent(String eventId) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException {
    return execute(aeviMerchantPortalRequestsFactory.getEvent(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), eventId));
  }

  @Override
  public void getEvent(OnAeviResponseCallback<EventResponse> listener, String eventId) {
    execute(aeviMerchantPortalRequestsFactory.getEvent(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), eventId), listener);
  }

  @Override
  public EventsResponse getEvents(Filtering filtering, Pagination pagination, Sorting sorting) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException {
    return execute(aeviMerchantPortalRequestsFactory.getEvents(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), filtering, pagination, sorting));  }

  @Override
  public void getEvents(OnAeviResponseCallback<EventsResponse> listener, Filtering filtering, Pagination pagination, Sorting sorting) {
    execute(aeviMerchantPortalRequestsFactory.getEvents(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), filtering, pagination, sorting), listener);
  }

  @Override
  public ImageData getImage(String id) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException {
    return execute(aeviMerchantPortalRequestsFactory.getImage(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), id));
  }

  @Override
  public void getImage(OnAeviResponseCallback<ImageData> listener, String id) {
    execute(aeviMerchantPortalRequestsFactory.getImage(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), id), listener);
  }

  @Override
  public ReceiptResponse getMerchantReceipt(String receiptId) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException {
    return execute(aeviMerchantPortalRequestsFactory.getMerchantReceipt(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), receiptId));
  }

  @Override
  public void getMerchantReceipt(OnAeviResponseCallback<ReceiptResponse> listener, String receiptId) {
    execute(aeviMerchantPortalRequestsFactory.getMerchantReceipt(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), receiptId), listener);
  }

  @Override
  public ReceiptResponse getSaleReceipt(String receiptId) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException {
    return execute(aeviMerchantPortalRequestsFactory.getSaleReceipt(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), receiptId));
  }

  @Override
  public void getSaleReceipt(OnAeviResponseCallback<ReceiptResponse> listener, String receiptId) {
    execute(aeviMerchantPortalRequestsFactory.getSaleReceipt(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), receiptId), listener);
  }

  @Override
  public TerminalsResponse getTerminals(String accountId, String serialNumber) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException {
    return execute(aeviMerchantPortalRequestsFactory.getTerminals(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), accountId, serialNumber));
  }

  @Override
  public void getTerminals(OnAeviResponseCallback<TerminalsResponse> listener, String accountId, String serialNumber) {
    execute(aeviMerchantPortalRequestsFactory.getTerminals(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), accountId, serialNumber), listener);
  }

  /**
   * The only merchant-portal request built without a bearer JWT. It stores nothing from the
   * LoginResponse, so any state it yields is up to the callback.
   */
  @Override
  public void login(OnAeviResponseCallback<LoginResponse> callback, String username, String password, String os) {
    execute(aeviMerchantPortalRequestsFactory.login(username, password, os), callback);
  }

  /**
   * Can return null when the envelope has no inner response; see execute.
   */
  @Override
  public EmptyResponse releaseLicence() throws IOException, AeviCloudCommunicationException, AeviFailedResponseException {
    return execute(aeviMerchantPortalRequestsFactory.releaseLicence(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt()));
  }

  @Override
  public void releaseLicence(OnAeviResponseCallback<EmptyResponse> listener) {
    execute(aeviMerchantPortalRequestsFactory.releaseLicence(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt()), listener);
  }

  /**
   * Sends the currently stored refresh token and replaces both stored tokens with the returned
   * pair. If the request throws, the old pair is kept because setIdmTokens has not been reached.
   */
  @Override
  public IdmEmptyResponse renewTokens() throws IOException, AeviCloudCommunicationException {
    TokensResponse response = executeIdm(aeviIdentityManagementRequestsFactory.renewTokens(MerchantPortal.getInstance().getIdmToken().getRefreshToken()));

    MerchantPortal.getInstance().setIdmTokens(response.getToken(), response.getRefreshToken());

    return new IdmEmptyResponse();
  }

  /**
   * Same exchange as the throwing form; the wrapper stores the new pair before the listener is
   * told of success.
   */
  @Override
  public void renewTokens(OnAeviIdmResponseCallback<IdmEmptyResponse> listener) {
    executeIdm(aeviIdentityManagementRequestsFactory.renewTokens(MerchantPortal.getInstance().getIdmToken().getRefreshToken()),
        new TokensResponseListsener(listener));
  }

	/**
	 * Same request as renewTokens, but returns the raw Response and leaves the stored tokens
	 * unchanged.
	 */
	Response<TokensResponse> renewTokensInt() throws IOException {
		return internalExecute(aeviIdentityManagementRequestsFactory.renewTokens(MerchantPortal.getInstance().getIdmToken().getRefreshToken()));
	}

  @Override
  public EmptyResponse save(Event event) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException {
    return execute(aeviMerchantPortalRequestsFactory.save(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), event));
  }

  @Override
  public void save(OnAeviResponseCallback<EmptyResponse> listener, Event event) {
    execute(aeviMerchantPortalRequestsFactory.save(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), event), listener);
  }

  @Override
  public EmptyResponse saveConfiguration(Configuration configuration) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException {
    return execute(aeviMerchantPortalRequestsFactory.saveConfiguration(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), configuration));
  }

  @Override
  public void saveConfiguration(OnAeviResponseCallback<EmptyResponse> listener, Configuration configuration) {
    execute(aeviMerchantPortalRequestsFactory.saveConfiguration(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), configuration), listener);
  }

  @Override
  public ImageId saveImage(ImageData imageData) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException {
    return execute(aeviMerchantPortalRequestsFactory.saveImage(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), imageData));
  }

  @Override
  public void saveImage(OnAeviResponseCallback<ImageId> listener, ImageData imageData) {
    execute(aeviMerchantPortalRequestsFactory.saveImage(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(), imageData), listener);
  }

  /**
   * Besides the bearer JWT, also sends the app id held by MerchantPortal along with masId and
   * masUsername.
   */
  @Override
  public BranchesResponse selectAccount(String masId, String masUsername) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException {
    return execute(aeviMerchantPortalRequestsFactory.selectAccount(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(),
        MerchantPortal.getInstance().getAppId(), masId, masUsername));
  }

  @Override
  public void selectAccount(OnAeviResponseCallback<BranchesResponse> listener, String masId, String masUsername) {
    execute(aeviMerchantPortalRequestsFactory.selectAccount(MerchantPortal.getInstance().getIdmToken().getTokenBearerJwt(),
        MerchantPortal.getInstance().getAppId(), masId, masUsername), listener);
  }

  /**
   * Adapts a listener for IdmEmptyResponse to receive a TokensResponse: tokens are stored as a
   * side effect, and failures are passed through unchanged.
   */
  private class TokensResponseListsener implements OnAeviIdmResponseCallback<TokensResponse> {
    private OnAeviIdmResponseCallback<IdmEmptyResponse> callback;
    public TokensResponseListsener(OnAeviIdmResponseCallback<IdmEmptyResponse> callback) {
      this.callback = callback;
    }

    @Override
    public void onFailure(Throwable throwable) {
      callback.onFailure(throwable);
    }

    @Override
    public void onSuccessfulResponse(TokensResponse response) {
      // Tokens are stored before the listener is notified, so code run from onSuccessfulResponse
      // already sees the new token through MerchantPortal.
      MerchantPortal.getInstance().setIdmTokens(response.getToken(), response.getRefreshToken());

      callback.onSuccessfulResponse(new IdmEmptyResponse());
    }
  }
}
