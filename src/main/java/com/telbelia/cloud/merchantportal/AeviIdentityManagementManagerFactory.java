/*
 * Builds the Retrofit request factory for the identity API, turning a base URL into the versioned
 * endpoint root. One HTTP client and one Gson instance are held per factory and handed to every
 * request factory it creates.
 */
package com.telbelia.cloud.merchantportal;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

class AeviIdentityManagementManagerFactory {

    private static final String TAG = "AeviIdentityManagementM";

    /**
     * Appended to the base without its trailing '/': "x" and "x/" both become
     * "x/api/core/external/". The trailing slash is what Retrofit requires of a base URL.
     */
    private final String API_V1_SUFFIX = "/api/core/external/";

    /**
     * Plain client with 30-second connect, read and write timeouts; unlike the portal factory it
     * adds no appId interceptor.
     */
    private final OkHttpClient HTTP_CLIENT =
            new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();

    /**
     * Gson with the custom adapters for the empty request and response types, passed to the
     * Retrofit converter.
     */
    final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(EmptyRequest.class, new EmptyRequest.EmptyRequestSerializer())
            .registerTypeAdapter(EmptyResponse.class, new EmptyResponse.EmptyResponseDeserializer())

            .create();

    AeviIdentityManagementManagerFactory() {
    }

    private String appendApiVersion(String baseUrl) {
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl + API_V1_SUFFIX ;
    }

    /**
     * Each call builds a new request factory, but all of them share this factory's client and
     * Gson. The URL is logged only when MerchantPortal is in debug mode.
     */
    AeviIdentityManagementRequestsFactoryImpl createRequestsFactory(String baseUrl) {
        Objects.requireNonNull(baseUrl, "baseUrl == null");

        String url = appendApiVersion(baseUrl);

        if (MerchantPortal.getInstance().isDebug())
            Log.d(TAG, "createRequestsFactory: url: "+url);
        return new AeviIdentityManagementRequestsFactoryImpl(url, HTTP_CLIENT, GSON);
    }
}
