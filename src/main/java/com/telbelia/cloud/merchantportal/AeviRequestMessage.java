/*
 * Envelope that Gson serializes as an object whose single request field holds the payload.
 */
package com.telbelia.cloud.merchantportal;

class AeviRequestMessage<T> {

    private final T request;

    AeviRequestMessage(T request) {
        this.request = request;
    }

    @Override
    public String toString() {
        return "AeviRequest{" +
                "request='" + request + '\'' +
                '}';
    }

}
