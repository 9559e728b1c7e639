package com.telbelia.mpos.task;

import com.telbelia.mpos.api.device.DeviceApiResponse;

import okhttp3.aa;

import retrofit2.b.a_2;
import retrofit2.b.k;
import retrofit2.b.o;
import retrofit2.b_2;

public interface DeviceApiService {

    /**
     * "./" resolves to the base URL itself, which ends with a slash.
     */
    @k(a = "Content-Type: application/json")
    @o(a = "./") b_2<DeviceApiResponse> send(@a_2 aa body);

}
