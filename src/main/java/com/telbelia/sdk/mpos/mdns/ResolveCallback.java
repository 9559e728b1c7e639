/*
 * Result of one resolve: a device, or the service name and an error code.
 */
package com.telbelia.sdk.mpos.mdns;

interface ResolveCallback {
    void onResolved(NsdDevice device);

    void onResolveFailed(String serviceName, int errorCode);
}
