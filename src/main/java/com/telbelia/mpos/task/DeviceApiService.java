/*
 * Retrofit interface that POSTs a request body to the client's base URL with a JSON content type
 * header.
 */
package com.telbelia.mpos.task;

import com.telbelia.mpos.api.device.DeviceApiResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface DeviceApiService {

    @Headers("Content-Type: application/json")
    @POST("./") Call<DeviceApiResponse> send(@Body RequestBody body);

}
