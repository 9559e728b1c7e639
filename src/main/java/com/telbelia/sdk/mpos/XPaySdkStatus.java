/*
 * The two SDK states, stopped or ready.
 */
package com.telbelia.sdk.mpos;

public enum XPaySdkStatus {
    STOPPED, READY
}
