package com.telbelia.sdk.mpos.mdns;

/**
 * Bus event emitted when discovery is stopped.
 */
public class DiscoveryStoppedEvent {
}
