/*
 * Envelope for every service reply, holding a required response header and an optional payload.
 * isOK reads the header's status. A caller must check hasResponse before getResponse, because
 * getResponse throws IllegalStateException when the payload is null. Calls with an EmptyResponse
 * payload type, for example, may have no payload.
 */
package com.telbelia.cloud.merchantportal;

import java.util.Objects;

class AeviResponseMessage<T> {

    private final ResponseHeader responseHeader;
    private final T response;

    public AeviResponseMessage(ResponseHeader responseHeader, T response) {
        Objects.requireNonNull(responseHeader, "responseHeader == null");
        this.responseHeader = responseHeader;
        this.response = response;
    }

    ResponseHeader getHeader() {
        return responseHeader;
    }

    public T getResponse() {
        if (response == null) {
            throw new IllegalStateException("No response is available. Check with #hasResponse()");
        }
        return response;
    }

    public boolean hasResponse() {
        return response != null;
    }

    public boolean isOK() {
        return responseHeader.isOK();
    }

    @Override
    public String toString() {
        return "AeviResponse{" +
                "responseHeader=" + responseHeader +
                ", response=" + response +
                '}';
    }

}
