/*
 * Marker interface, with no methods, that groups the device helper types.
 */
package com.telbelia.sdk.mpos.helper;

public interface DeviceHelper {
}
