package com.telbelia.cloud.merchantportal;

/**
 * Status of a response. Indicates of that the request was carried out successfully or not
 */
public enum ResponseStatus {
    /**
     * ResponseHeader.isOK returns true for this constant only.
     */
    OK,
    FAIL
}
