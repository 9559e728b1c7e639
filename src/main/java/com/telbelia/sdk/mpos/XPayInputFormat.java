package com.telbelia.sdk.mpos;

/**
 * Format of a value the terminal asks the app to enter; the terminal sends the name.
 */
public enum XPayInputFormat {
    UNKNOWN
}
