package com.telbelia.sdk.mpos;

/**
 * The two Direct API balancer locations; the current one is kept in the preferences.
 */
public enum DirectApiLocations {
    LOCATION_A, LOCATION_B
}
