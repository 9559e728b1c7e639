/*
 * Holds a primary host endpoint and an optional backup, and getUrl hands out whichever one the
 * caller asks for. The convenience constructors build both HostSenderUrl objects with the same TLS
 * flag and environment, so their validation errors surface here.
 */
package com.telbelia.sdk.mpos.model;

import com.telbelia.sdk.mpos.XPayHostEnvironmentType;

public class XPayHostSettings {
    private final HostSenderUrl primaryUrl;
    private final HostSenderUrl backupUrl;

    public XPayHostSettings(String primaryAddress, int primaryPort,
                            String backupAddress, int backupPort,
                            boolean tls,
                            XPayHostEnvironmentType environment) {
        this(new HostSenderUrl(primaryAddress, primaryPort, tls, environment),
                new HostSenderUrl(backupAddress, backupPort, tls, environment));
    }

    public XPayHostSettings(String primaryAddress, int primaryPort,
                            boolean tls,
                            XPayHostEnvironmentType environment) {
        // Passes the primary endpoint twice, so a backup exists and matches the primary, and
        // hasBackupUrl returns true for settings built this way.
        this(new HostSenderUrl(primaryAddress, primaryPort, tls, environment),
                new HostSenderUrl(primaryAddress, primaryPort, tls, environment));
    }

    /**
     * @throws IllegalArgumentException if urls array is null or empty
     */
    public XPayHostSettings(HostSenderUrl... urls) {
        if (urls == null || urls.length == 0)
            throw new IllegalArgumentException("urls == null || urls.length == 0");
        // The first URL is the primary and the second is the backup. Any further entries are
        // ignored, and null elements are not checked.
        this.primaryUrl = urls[0];
        this.backupUrl = urls.length > 1 ? urls[1] : null;
    }

    /**
     * @throws IllegalStateException if backup URL is requested but not set
     */
    public HostSenderUrl getUrl(boolean primary) {
        if (primary) return primaryUrl;
        else {
            // With only one URL, getUrl(false) throws instead of returning null.
            if (!hasBackupUrl())
                throw new IllegalStateException("No backup address available");
            return backupUrl;
        }
    }

    public boolean hasBackupUrl() {
        return backupUrl != null;
    }

    @Override
    public String toString() {
        return "XPayHostSettings{" +
                "primaryUrl=" + primaryUrl +
                ", backupUrl=" + backupUrl +
                '}';
    }
}
