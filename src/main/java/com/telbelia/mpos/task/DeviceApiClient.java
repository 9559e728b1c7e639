package com.telbelia.mpos.task;

import com.telbelia.mpos.api.device.DeviceApiResponse;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.sdk.mpos.util.Log2;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Simple Device API client.
 */
public class DeviceApiClient {

    private final static String TAG = Log2.shortTagOf(DeviceApiClient.class);

    /**
     * The URL is read once per client, so a changed preference needs a new client.
     */
    final String url = AppPreferences.getInstance().getDeviceApiUrl();

    /**
     * The trailing slash matters because the service posts to "./". Without it, relative
     * resolution would drop the last path segment of the URL.
     */
    final Retrofit retrofit = new Retrofit.Builder().baseUrl(url.endsWith("/") ? url : url + "/")
                                .addConverterFactory(GsonConverterFactory.create())
                                .build()
                                ;

    /**
     * Only the most recent call is kept, and isBusy() reflects that call alone.
     */
    Call<DeviceApiResponse> call;

    /**
     * The last call whose callback has been notified.
     */
    volatile Call<DeviceApiResponse> completed;

    /**
     * Sends the request to the Device API.
     *
     * @param jsonRequest the request in JSON format.
     * @param callback the callback to notify the result to.
     */
    public void send(String jsonRequest, final Callback<DeviceApiResponse> callback) {
        Log2.debug(TAG, "Sending DeviceApi request to '" + url + "'. Request: " + jsonRequest);
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), jsonRequest);
        call = retrofit.create(DeviceApiService.class).send(body);
        call.enqueue(new Callback<DeviceApiResponse>() {
            @Override
            public void onResponse(Call<DeviceApiResponse> c, Response<DeviceApiResponse> response) {
                completed = c;
                callback.onResponse(c, response);
            }

            @Override
            public void onFailure(Call<DeviceApiResponse> c, Throwable t) {
                completed = c;
                callback.onFailure(c, t);
            }
        });
    }

    /**
     * @return true if a request is in progress, false otherwise.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isBusy() {
        // Before any send() the client is never busy.
        return call != null && !call.isCanceled() && call != completed;
    }
}
