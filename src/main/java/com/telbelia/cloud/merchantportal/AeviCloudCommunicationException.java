package com.telbelia.cloud.merchantportal;

import okhttp3.Headers;
import okhttp3.ResponseBody;

/**
 * This exception is thrown when HTTP response is not successful
 */
public class AeviCloudCommunicationException extends Exception {

    private final int httpResponseCode;
    private final String httpStatusMessage;
    private final Headers httpHeaders;
    /**
     * An OkHttp response body can be read only once, so the first reader consumes it.
     */
    private final ResponseBody errorResponseBody;

    public AeviCloudCommunicationException(int httpResponseCode, String httpStatusMessage, Headers httpHeaders,
                                    ResponseBody errorResponseBody) {
        this.httpResponseCode = httpResponseCode;
        this.httpStatusMessage = httpStatusMessage;
        this.httpHeaders = httpHeaders;
        this.errorResponseBody = errorResponseBody;
    }

    /**
     * @return the response body that was a payload of HTTP response
     */
    public ResponseBody getErrorResponseBody() {
        return errorResponseBody;
    }

    /**
     * @return HTTP headers of HTTP response
     */
    public Headers getHttpHeaders() {
        return httpHeaders;
    }

    /**
     * @return HTTP response code
     */
    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    /**
     * @return HTTP status message
     */
    public String getHttpStatusMessage() {
        return httpStatusMessage;
    }

    @Override
    public String getMessage() {
        // Only the code and the status message go into the text. Headers and body must be fetched
        // through the getters.
        return "Aevi Merchant Portal API call ends with HTTP response code " + httpResponseCode + " and a status message '" +
                httpStatusMessage + '\'';
    }
}
