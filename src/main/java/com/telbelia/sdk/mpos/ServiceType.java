/*
 * A plain set of four service kinds, with no data attached.
 */
package com.telbelia.sdk.mpos;

public enum ServiceType {
    LAN, BT, BT_FORWARDED, UNKNOWN
}
