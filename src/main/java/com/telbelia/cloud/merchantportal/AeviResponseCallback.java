/*
 * Adapts Retrofit's Callback to OnAeviResponseCallback and sorts every reply into one of three
 * outcomes. A success delivers the payload, which is null when the body has none. A failed
 * response delivers the response header. A failure delivers a Throwable, which is either a
 * transport error from Retrofit or an HTTP error status.
 */
package com.telbelia.cloud.merchantportal;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Objects;

class AeviResponseCallback<T extends AeviResponse> implements Callback<AeviResponseMessage<T>> {

    private final OnAeviResponseCallback<T> callback;

    AeviResponseCallback(OnAeviResponseCallback<T> callback) {
        Objects.requireNonNull(callback, "callback == null");
        this.callback = callback;
    }

    @Override
    public void onFailure(Call<AeviResponseMessage<T>> call, Throwable throwable) {
        callback.onFailure(throwable);
    }

    @Override
    public void onResponse(Call<AeviResponseMessage<T>> call, Response<AeviResponseMessage<T>> response) {
        // An HTTP status outside 200-299 becomes an AeviCloudCommunicationException carrying the
        // code, message, headers and error body, and is sent through onFailure. Callers therefore
        // handle network faults and HTTP errors in one place, while a 2xx reply whose header is
        // not OK goes to onFailedResponse.
        if (response.isSuccessful()) {
            AeviResponseMessage<T> message = response.body();
            if (message.isOK()) {
                T result = message.hasResponse() ? message.getResponse() : null;
                callback.onSuccessfulResponse(result);
            } else {
                callback.onFailedResponse(message.getHeader());
            }
        } else {
            AeviCloudCommunicationException exception = new AeviCloudCommunicationException(
                    response.code(), response.message(), response.headers(), response.errorBody());
            onFailure(call, exception);
        }
    }

}
