/*
 * Builds one Retrofit proxy of AeviMerchantPortalService when constructed and turns each typed
 * call into a Retrofit Call that has not yet run. Each method null-checks its required arguments
 * and wraps the payload in an AeviRequestMessage. The payload is a request object, a bare string,
 * an entity or the shared empty request. The method then passes the message, with the token, to
 * the matching service method. Nothing goes over the network until the caller executes or enqueues
 * the returned Call, and all calls from one factory share the same proxy, OkHttp client and Gson
 * instance.
 */
package com.telbelia.cloud.merchantportal;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.Objects;

class AeviMerchantPortalRequestsFactoryImpl implements AeviMerchantPortalRequestsFactory {

    /**
     * Created once in the constructor and reused by every method; Retrofit generates the
     * implementation from the service interface's annotations.
     */
    private final AeviMerchantPortalService service;

    /**
     * The null checks run before Retrofit.Builder so a missing argument fails with a named
     * message. Retrofit requires a base URL that has path segments to end in "/", and the
     * service's relative paths resolve under it: a base ending in /api/ plus "secured/event" gives
     * /api/secured/event.
     */
    AeviMerchantPortalRequestsFactoryImpl(String baseUrl, OkHttpClient okHttpClient, Gson gson) {
        Objects.requireNonNull(baseUrl, "baseUrl == null");
        Objects.requireNonNull(okHttpClient, "okHttpClient == null");
        Objects.requireNonNull(gson, "gson == null");

        // The supplied Gson both writes the request envelopes and reads the AeviResponseMessage
        // bodies, so any naming policy or type adapters registered on it decide the JSON field
        // names on the wire.
        service = new Retrofit.Builder().baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build()
                .create(AeviMerchantPortalService.class);
    }

    /**
     * All three values are required and travel together in one CheckConfigurationReguest;
     * appConfigDate is sent as the given string, with no parsing or formatting here.
     */
    @Override
    public Call<AeviResponseMessage<ConfigurationStateResponse>> checkConfiguration(
            String bearerJwt, String configId, String appConfigDate) {
        // The token check is repeated in every secured method because Retrofit leaves out a header
        // whose value is null, so without it a request could be built with no Authorization
        // header.
        Objects.requireNonNull(bearerJwt, "bearerJwt == null");
        Objects.requireNonNull(configId, "configId == null");
        Objects.requireNonNull(appConfigDate, "appConfigDate == null");

        CheckConfigurationReguest reguest = new CheckConfigurationReguest(configId, appConfigDate);
        AeviRequestMessage<CheckConfigurationReguest> message = new AeviRequestMessage<>(reguest);
        return service.checkConfiguration(bearerJwt, message);
    }

    /**
     * The username is sent as the bare string payload of the envelope, with no request wrapper
     * object; getBranches does the same with the account id.
     */
    @Override
    public Call<AeviResponseMessage<AccountsResponse>> getAccounts(String bearerJwt, String username) {
        Objects.requireNonNull(bearerJwt, "bearerJwt == null");
        Objects.requireNonNull(username, "username == null");

        AeviRequestMessage<String> message = new AeviRequestMessage<>(username);
        return service.getAccounts(bearerJwt, message);
    }

    /**
     * Only the token is required here; accountId is placed into the ConfigurationNamesRequest as
     * given, null included. The method follows the deprecated service endpoint of the same
     * purpose.
     */
    @Override
    @Deprecated
    public Call<AeviResponseMessage<ConfigurationNamesResponse>> getAvailableConfigurationNames(
            String bearerJwt, String accountId) {
        Objects.requireNonNull(bearerJwt, "bearerJwt == null");

        ConfigurationNamesRequest request = new ConfigurationNamesRequest(accountId);
        AeviRequestMessage<ConfigurationNamesRequest> message = new AeviRequestMessage<>(request);
        return service.getConfigurationNames(bearerJwt, message);
    }

    @Override
    public Call<AeviResponseMessage<BranchesResponse>> getBranches(String bearerJwt, String accountId) {
        Objects.requireNonNull(bearerJwt, "bearerJwt == null");
        Objects.requireNonNull(accountId, "accountId == null");

        AeviRequestMessage<String> message = new AeviRequestMessage<>(accountId);
        return service.getBranches(bearerJwt, message);
    }

    /**
     * The configuration id is wrapped in GetConfigurationRequest; the Configuration that comes
     * back is the same type that saveConfiguration sends.
     */
    @Override
    public Call<AeviResponseMessage<Configuration>> getConfiguration(String bearerJwt, String configurationId) {
        Objects.requireNonNull(bearerJwt, "bearerJwt == null");
        Objects.requireNonNull(configurationId, "configurationId == null");

        GetConfigurationRequest request = new GetConfigurationRequest(configurationId);
        AeviRequestMessage<GetConfigurationRequest> message = new AeviRequestMessage<>(request);
        return service.getConfiguration(bearerJwt, message);
    }

    /**
     * branchId must be non-null but appId is optional and goes into the request as given.
     */
    @Override
    public Call<AeviResponseMessage<ConfigurationNames>> getConfigurations(String bearerJwt, String branchId, String appId) {
        Objects.requireNonNull(bearerJwt, "bearerJwt == null");
        Objects.requireNonNull(branchId, "branchId == null");

        ConfigurationNamesForBranchReguest reguest = new ConfigurationNamesForBranchReguest(branchId, appId);
        AeviRequestMessage<ConfigurationNamesForBranchReguest> message = new AeviRequestMessage<>(reguest);
        return service.getConfigurations(bearerJwt, message);
    }

    /**
     * The three receipt methods and getEvent build the same EventReguest from the event id; they
     * differ only in the service method, and so in the endpoint path, they call.
     */
    @Override
    public Call<AeviResponseMessage<ReceiptResponse>> getCustomerReceipt(String bearerJwt, String eventId) {
        Objects.requireNonNull(bearerJwt, "bearerJwt == null");
        Objects.requireNonNull(eventId, "eventId == null");

        EventReguest reguest = new EventReguest(eventId);
        AeviRequestMessage<EventReguest> message = new AeviRequestMessage<>(reguest);
        return service.getCustomerReceipt(bearerJwt, message);
    }

    @Override
    public Call<AeviResponseMessage<EventResponse>> getEvent(String bearerJwt, String eventId) {
        Objects.requireNonNull(bearerJwt, "bearerJwt == null");
        Objects.requireNonNull(eventId, "eventId == null");

        EventReguest reguest = new EventReguest(eventId);
        AeviRequestMessage<EventReguest> message = new AeviRequestMessage<>(reguest);
        return service.getEvent(bearerJwt, message);
    }

    /**
     * Filtering, pagination and sorting are all optional and are placed into EventsReguest
     * unchecked; only the token is required.
     */
    @Override
    public Call<AeviResponseMessage<EventsResponse>> getEvents(
            String bearerJwt, Filtering filtering, Pagination pagination, Sorting sorting) {
        Objects.requireNonNull(bearerJwt, "bearerJwt == null");

        EventsReguest reguest = new EventsReguest(filtering, pagination, sorting);
        AeviRequestMessage<EventsReguest> message = new AeviRequestMessage<>(reguest);
        return service.getEvents(bearerJwt, message);
    }

    /**
     * The id is wrapped in ImageId, the same type saveImage returns, so an id received from
     * saveImage can be passed straight back here.
     */
    @Override
    public Call<AeviResponseMessage<ImageData>> getImage(String bearerJwt, String id) {
        Objects.requireNonNull(bearerJwt, "bearerJwt == null");
        Objects.requireNonNull(id, "id == null");

        ImageId imageId = new ImageId(id);
        AeviRequestMessage<ImageId> message = new AeviRequestMessage<>(imageId);
        return service.getImage(bearerJwt, message);
    }

    @Override
    public Call<AeviResponseMessage<ReceiptResponse>> getMerchantReceipt(String bearerJwt, String eventId) {
        Objects.requireNonNull(bearerJwt, "bearerJwt == null");
        Objects.requireNonNull(eventId, "eventId == null");

        EventReguest reguest = new EventReguest(eventId);
        AeviRequestMessage<EventReguest> message = new AeviRequestMessage<>(reguest);
        return service.getMerchantReceipt(bearerJwt, message);
    }

    @Override
    public Call<AeviResponseMessage<ReceiptResponse>> getSaleReceipt(String bearerJwt, String eventId) {
        Objects.requireNonNull(bearerJwt, "bearerJwt == null");
        Objects.requireNonNull(eventId, "eventId == null");

        EventReguest reguest = new EventReguest(eventId);
        AeviRequestMessage<EventReguest> message = new AeviRequestMessage<>(reguest);
        return service.getSaleReceipt(bearerJwt, message);
    }

    @Override
    public Call<AeviResponseMessage<TerminalsResponse>> getTerminals(String bearerJwt, String accountId, String branchId) {
        Objects.requireNonNull(bearerJwt, "bearerJwt == null");
        Objects.requireNonNull(accountId, "accountId == null");
        Objects.requireNonNull(branchId, "branchId == null");

        TerminalsReguest reguest = new TerminalsReguest(accountId, branchId);
        AeviRequestMessage<TerminalsReguest> message = new AeviRequestMessage<>(reguest);
        return service.getTerminals(bearerJwt, message);
    }

    /**
     * The only method without a token: all three credentials must be non-null and travel in the
     * body, and the service sends no Authorization header for this call.
     */
    @Override
    public Call<AeviResponseMessage<LoginResponse>> login(String applicationId, String login, String password) {
        Objects.requireNonNull(applicationId, "applicationId == null");
        Objects.requireNonNull(login, "login == null");
        Objects.requireNonNull(password, "password == null");

        LoginRequest request = new LoginRequest(applicationId, login, password);
        AeviRequestMessage<LoginRequest> message = new AeviRequestMessage<>(request);
        return service.login(message);
    }

    /**
     * The body carries the shared EmptyRequest.EMPTY_REQUEST constant rather than null, so the
     * envelope always holds a request value.
     */
    @Override
    public Call<AeviResponseMessage<EmptyResponse>> releaseLicence(String bearerJwt) {
        Objects.requireNonNull(bearerJwt, "bearerJwt == null");

        AeviRequestMessage<EmptyRequest> message = new AeviRequestMessage<>(EmptyRequest.EMPTY_REQUEST);
        return service.releaseLicence(bearerJwt, message);
    }

    /**
     * The Event itself is the payload, with no separate request type, and it goes to the service's
     * saveEvent endpoint.
     */
    @Override
    public Call<AeviResponseMessage<EmptyResponse>> save(String bearerJwt, Event event) {
        Objects.requireNonNull(bearerJwt, "bearerJwt == null");
        Objects.requireNonNull(event, "event == null");

        AeviRequestMessage<Event> message = new AeviRequestMessage<>(event);
        return service.saveEvent(bearerJwt, message);
    }

    @Override
    public Call<AeviResponseMessage<EmptyResponse>> saveConfiguration(String bearerJwt, Configuration configuration) {
        Objects.requireNonNull(bearerJwt, "bearerJwt == null");
        Objects.requireNonNull(configuration, "configuration == null");

        AeviRequestMessage<Configuration> message = new AeviRequestMessage<>(configuration);
        return service.saveConfiguration(bearerJwt, message);
    }

    /**
     * The null-check message names imageData although the parameter is called data.
     */
    @Override
    public Call<AeviResponseMessage<ImageId>> saveImage(String bearerJwt, ImageData data) {
        Objects.requireNonNull(bearerJwt, "bearerJwt == null");
        Objects.requireNonNull(data, "imageData == null");

        AeviRequestMessage<ImageData> message = new AeviRequestMessage<>(data);
        return service.saveImage(bearerJwt, message);
    }

    /**
     * All four values are required; the reply is a BranchesResponse, the same type that
     * getBranches returns.
     */
    @Override
    public Call<AeviResponseMessage<BranchesResponse>> selectAccount(
            String bearerJwt, String appId, String username, String accountId) {
        Objects.requireNonNull(bearerJwt, "bearerJwt == null");
        Objects.requireNonNull(appId, "appId == null");
        Objects.requireNonNull(username, "username == null");
        Objects.requireNonNull(accountId, "accountId == null");

        SelectAccountRequest request = new SelectAccountRequest(appId, username, accountId);
        AeviRequestMessage<SelectAccountRequest> message = new AeviRequestMessage<>(request);
        return service.selectAccount(bearerJwt, message);
    }

}
