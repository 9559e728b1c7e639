/*
 * Receives discovery start or failure, and devices found or lost.
 */
package com.telbelia.sdk.mpos.mdns;

interface NsdDeviceListener {
    void onDiscoveryStarted();

    void onDiscoveryFailed(int errorCode);

    void onDeviceFound(NsdDevice device);

    void onDeviceLost(NsdDevice device);
}
