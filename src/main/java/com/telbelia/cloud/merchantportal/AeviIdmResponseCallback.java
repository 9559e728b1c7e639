/*
 * Retrofit callback that reduces every outcome to two paths on the caller's callback: a successful
 * body, or a Throwable for both transport errors and non-2xx HTTP replies.
 */
package com.telbelia.cloud.merchantportal;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class AeviIdmResponseCallback<T extends IdmResponse> implements Callback<T> {

    private final OnAeviIdmResponseCallback<T> callback;


    AeviIdmResponseCallback(OnAeviIdmResponseCallback<T> callback) {
        Objects.requireNonNull(callback, "callback == null");
        this.callback = callback;
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        callback.onFailure(t);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // isSuccessful covers 2xx codes only; the body is handed over as Retrofit parsed it.
        if (response.isSuccessful()) {
            T body = response.body();
            callback.onSuccessfulResponse(body);
        } else {
            Throwable cause = new AeviCloudCommunicationException(
                    response.code(),
                    response.message(),
                    response.headers(),
                    response.errorBody()
            );
            // HTTP errors go through onFailure, so the caller handles them in the same place as
            // network failures.
            onFailure(call, cause);
        }
    }
}
