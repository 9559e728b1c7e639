package com.telbelia.cloud.merchantportal;

/**
 * This interface defines the callback for an asynchronous call to an Identity Management API.
 *
 * @param <T> The type of response object expected from the callback.
 */
public interface OnAeviIdmResponseCallback<T extends IdmResponse> {

    /**
     * This method should be called when a failure to initiate the request occurs.
     *
     * @param throwable the throwable representing the failure.
     */
    void onFailure(Throwable throwable);

    /**
     * This method should be called when a successful response to the request is gathered.
     *
     * @param response the typed response collected from the request.
     */
    void onSuccessfulResponse(T response);
}
