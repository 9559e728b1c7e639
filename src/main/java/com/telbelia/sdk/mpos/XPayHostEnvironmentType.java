package com.telbelia.sdk.mpos;

/**
 * Payment gateway environment; it selects the pinned certificate set.
 */
public enum XPayHostEnvironmentType {
    UAT, PRODUCTION, SIMULATOR
}
