package com.telbelia.sdk.mpos.bus;

/**
 * Marker interface indicating that this event must be published on main thread.
 */
public interface BusEvent {
}
