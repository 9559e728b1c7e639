package com.telbelia.sdk.mpos.mdns;

public interface DiscoveryObserver {
    /**
     * Stops the current discovery of available devices.
     *
     * @param client indicating the request
     */
    void stopDiscovery(XPayNsdManager.NsdClient client);

    /**
     * Starts discovering devices in the local network, to
     * determine the devices available and the IP/Port.
     * <p>
     * The discovery service can be started by:
     * <ul>
     * <li>APP: Through the APP</li>
     * <li>SERVICE: Through the SDK service</li>
     * </ul>
     * <p>
     * it will publish the devices and its IP/Port as soon
     * as the service was resolved.
     *
     * @param client           indicating the request
     * @param serviceName Device name looking for
     */
    boolean startDiscovery(XPayNsdManager.NsdClient client, String serviceName);
}
