package com.telbelia.sdk.mpos.service.adapter;

/**
 * Outcome of relaying a terminal frame to the payment gateway.
 */
public enum SendResult {
    SUCCESS, FAIL, DISCONNECT_WHEN_DISCONNECTED, NOT_CONNECT_WHEN_DISCONNECTED, OPEN_CONNECTION_FAILED
}
