package com.telbelia.mpos.task;

import com.telbelia.mpos.api.device.DeviceApiResponse;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.sdk.mpos.util.Log2;

import okhttp3.aa;
import okhttp3.v;

import retrofit2.b_2;
import retrofit2.d;
import retrofit2.r;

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
    final r retrofit = new r.a_2().a(url.endsWith("/") ? url : url + "/")
                                .a(retrofit2.a.a.a_2.a())
                                .a()
                                ;

    /**
     * Only the most recent call is kept, and isBusy() reflects that call alone.
     */
    b_2<DeviceApiResponse> call;

    /**
     * Sends the request to the Device API.
     *
     * @param jsonRequest the request in JSON format.
     * @param callback the callback to notify the result to.
     */
    public void send(String jsonRequest, d<DeviceApiResponse> callback) {
        Log2.debug(TAG, "Sending DeviceApi request to '" + url + "'. Request: " + jsonRequest);
        aa body = aa.a(v.b("text/plain"), jsonRequest);
        call = retrofit.a(DeviceApiService.class).send(body);
        call.a(callback);
    }

    /**
     * @return true if a request is in progress, false otherwise.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isBusy() {
        // Before any send() the client is never busy.
        return call != null && !call.d() && !call.b();
    }
}
