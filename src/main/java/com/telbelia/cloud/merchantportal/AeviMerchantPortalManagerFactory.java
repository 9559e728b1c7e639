/*
 * Builds the Retrofit request factory for the merchant-portal API. Every request passes through
 * MpInterceptor, which sets the appId header, logs request bodies in debug mode and reads each
 * successful body's responseHeader. If that header carries error code 1100, the interceptor renews
 * the IDM tokens synchronously and resends the request with the new JWT, or it clears the stored
 * tokens. The same GSON instance serves the Retrofit converter and the interceptor's header
 * parsing.
 */
package com.telbelia.cloud.merchantportal;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

class AeviMerchantPortalManagerFactory {

    private static final String TAG = "AeviMerchantPortalManag";

    /**
     * Appended to the base without its trailing '/': "x" and "x/" both become "x/api/pos/v1/".
     * The trailing slash is what Retrofit requires of a base URL.
     */
    private final String API_V1_SUFFIX = "/api/pos/v1/";

    /**
     * Built in the constructor rather than inline because the interceptor needs the applicationId;
     * there is one client per factory.
     */
    private final OkHttpClient HTTP_CLIENT;

    /**
     * Several unrelated types share OnlyStringRequest's adapter, so a change to that adapter
     * affects every one of them.
     */
    final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(EmptyRequest.class, new EmptyRequest.EmptyRequestSerializer())
            .registerTypeAdapter(EmptyResponse.class, new EmptyResponse.EmptyResponseDeserializer())

            .registerTypeAdapter(ConfigurationNamesRequest.class, new OnlyStringRequest.OnlyStringRequestTypeAdapter())
            .registerTypeAdapter(ConfigurationNamesResponse.class, new ConfigurationNamesResponse.ConfigurationNamesResponseDeserializer())

            .registerTypeAdapter(AccountsResponse.class, new AccountsResponse.AccountsResponseDeserializer())

            .registerTypeAdapter(BranchesResponse.class, new BranchesResponse.BranchesResponseDeserializer())
            .registerTypeAdapter(ConfigurationNames.class, new ConfigurationNames.CofigurationNamesResponseDeserializer())
            .registerTypeAdapter(GetConfigurationRequest.class, new OnlyStringRequest.OnlyStringRequestTypeAdapter())
            .registerTypeAdapter(ImageId.class, new OnlyStringRequest.OnlyStringRequestTypeAdapter())

            .registerTypeAdapter(ConfigurationStateResponse.class, new ConfigurationStateResponse.OnlyRequestTypeAdapter())
            .registerTypeAdapter(TerminalsResponse.class, new TerminalsResponse.TerminalsResponseDeserializer())

            .registerTypeAdapter(ReceiptResponse.class, new OnlyStringRequest.OnlyStringRequestTypeAdapter())

            .registerTypeAdapter(EventReguest.class, new OnlyStringRequest.OnlyStringRequestTypeAdapter())

            .create();

    /**
     * The applicationId is captured once and sent as the appId header on every request made
     * through this client.
     */
    AeviMerchantPortalManagerFactory(String applicationId) {
        HTTP_CLIENT =
                new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .addInterceptor(new MpInterceptor(applicationId))
                        .build();
    }

    /**
     * Only one trailing slash is removed: "x//" becomes "x/" and then "x//api/pos/v1/".
     */
    private String appendApiVersion(String baseUrl) {
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl + API_V1_SUFFIX ;
    }

    /**
     * Each call builds a new request factory over the shared client and GSON.
     */
    AeviMerchantPortalRequestsFactoryImpl createRequestsFactory(String baseUrl) {
        Objects.requireNonNull(baseUrl, "baseUrl == null");

        String url = appendApiVersion(baseUrl);

        if (MerchantPortal.getInstance().isDebug())
            Log.d(TAG, "createRequestsFactory: url: "+url);
        return new AeviMerchantPortalRequestsFactoryImpl(url, HTTP_CLIENT, GSON);
    }

    /**
     * Inner, non-static class, so it uses the enclosing factory's GSON to parse response headers.
     */
    private class MpInterceptor implements Interceptor {

        /**
         * Fallback charset when the request has no content type or the content type names no
         * charset.
         */
        private final Charset UTF8 = Charset.forName("UTF-8");

        String applicationId;

        private MpInterceptor(String applicationId){
            this.applicationId = applicationId;
        }

        /**
         * Returns null when the body is not a JSON object, because the parse exception is caught.
         * A body without a responseHeader also gives null: getAsJsonObject yields null,
         * String.valueOf turns it into "null", and fromJson reads that as null. Either way the
         * response is passed through unchanged.
         */
        private ResponseHeader getHeader(String jsonOrg){
            try {
                JsonObject jsonObject = new JsonParser().parse(jsonOrg).getAsJsonObject();

                JsonObject aeviHeader = jsonObject.getAsJsonObject("responseHeader");

                return GSON.fromJson(String.valueOf(aeviHeader), new TypeToken<ResponseHeader>(){}.getType());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Runs only in debug mode. It writes the request body into a buffer and logs it in the
         * body's declared charset, or in UTF-8 if none is declared.
         */
        private void requestLog(Request request) {
            if (MerchantPortal.getInstance().isDebug()){
                try {
                    Buffer buffer = new Buffer();
                    RequestBody requestBody = request.body();
                    requestBody.writeTo(buffer);

                    Charset charset = UTF8;
                    MediaType contentType = requestBody.contentType();
                    if (contentType != null) {
                        charset = contentType.charset(UTF8);
                    }

                    Log.d(TAG, "Request: "+buffer.clone().readString(charset));
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {

            Request original = chain.request();

            // header() replaces any appId already present, while the method and body are copied
            // unchanged.
            Request.Builder requestBuilder = original.newBuilder()
                    .header("appId", applicationId)
                    .method(original.method(), original.body());
            Request request = requestBuilder.build();

            requestLog(request);

            Response response = chain.proceed(request);

            // Responses that fail the isSuccessful() check are returned unread, so their bodies reach the
            // caller intact.
            if (response == null || (!response.isSuccessful()))
                return response;

            // The body is read fully into a string because an OkHttp body can be consumed only
            // once; it is rebuilt from bodyString before returning.
            ResponseBody responseBody = response.body();
            final String bodyString = responseBody.string();
            final MediaType contentType = responseBody.contentType();

            ResponseHeader aeviHeader = getHeader(bodyString);

            // A missing header or an OK header leaves the response as it is; otherwise each error
            // message is checked in turn.
            if (aeviHeader != null && !aeviHeader.isOK()) {
                for (ErrorMessage errorMessage : aeviHeader.getErrorMessages()) {
                    // error code that triggers token renewal
                    if (errorMessage.getCode() == 1100){
                        // When login is required, no renewal is tried and the tokens are cleared
                        // directly.
                        if (!MerchantPortal.getInstance().isRequireLogin()) {

                            // Renewal runs synchronously on the interceptor's thread, inside the
                            // current request, through the blocking manager.
                            retrofit2.Response<TokensResponse> result =  ((BlockingAeviMerchantPortalManager)MerchantPortal.getInstance().getFactoryBlocking()).renewTokensInt();
                            if (result != null && result.isSuccessful()) {
                                // The new tokens are stored before the retry, so later requests
                                // pick them up too.
                                MerchantPortal.getInstance().setIdmTokens(result.body().getToken(), result.body().getRefreshToken());

                                // The retry is built from response.request(), the request that was
                                // actually sent including appId, with Authorization replaced.
                                Request newRequest = response.request()
                                        .newBuilder()
                                        .header("Authorization", result.body().getBearerJwt()) // Finally, new JWT
                                        .build();

                                // The retried response is returned without a header check, so a
                                // second 1100 does not trigger another renewal.
                                return chain.proceed(newRequest);
                            } else
                            if (result != null && result.code() == 401){
                                // renewal was rejected, the tokens get cleared below
                            } else {
                                // Any other outcome, including a null result, keeps the tokens and
                                // moves on to the next error message; the original response is
                                // returned.
                                continue;
                            }
                        }
                        // Reached when login is required or when renewal was refused with 401.
                        MerchantPortal.getInstance().clearIdmTokens();
                    }
                }
            }

            // Returns the same response with a fresh body holding the text already read and the
            // original content type.
            return response.newBuilder()
                    .body(ResponseBody.create(contentType, bodyString))
                    .build();
        }
    }
}
