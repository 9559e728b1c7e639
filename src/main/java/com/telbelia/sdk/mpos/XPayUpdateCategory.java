package com.telbelia.sdk.mpos;

/**
 * Category of a pending terminal update. The terminal sends the ordinal, so the order is part of
 * the protocol.
 */
public enum XPayUpdateCategory {
    UNKNOWN, CONFIGURATION, SOFTWARE
}
