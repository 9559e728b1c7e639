package com.telbelia.cloud.merchantportal;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

class AeviIdentityManagementManagerFactory {

    private static final String TAG = "AeviIdentityManagementM";

    /**
     * Appended as is: a base "x" becomes "x/api/core/external/". The trailing slash is what
     * Retrofit requires of a base URL. A base that already ends in '/' gives a double slash.
     */
    private final String API_V1_SUFFIX = "/api/core/external/";

    /**
     * Built once per factory with three 30-second settings and reused by every
     * createRequestsFactory call.
     */
    private final OkHttpClient HTTP_CLIENT =
            new OkHttpClient.Builder()
                    .b(30, TimeUnit.SECONDS)
                    .a(30, TimeUnit.SECONDS)
                    .c(30, TimeUnit.SECONDS)
                    .build();

    final Gson GSON = new GsonBuilder()
            .a(EmptyRequest.class, new EmptyRequest.EmptyRequestSerializer())
            .a(EmptyResponse.class, new EmptyResponse.EmptyResponseDeserializer())

            .create();

    AeviIdentityManagementManagerFactory() {
    }

    private String appendApiVersion(String baseUrl) {
        return baseUrl + API_V1_SUFFIX ;
    }

    AeviIdentityManagementRequestsFactoryImpl createRequestsFactory(String baseUrl) {
        Objects.requireNonNull(baseUrl, "baseUrl == null");

        String url = appendApiVersion(baseUrl);

        if (MerchantPortal.getInstance().isDebug())
            Log.d(TAG, "createRequestsFactory: url: "+url);
        return new AeviIdentityManagementRequestsFactoryImpl(url, HTTP_CLIENT, GSON);
    }
}
