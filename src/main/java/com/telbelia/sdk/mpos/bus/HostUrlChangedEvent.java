/*
 * An immutable event that carries a primary host address, an optional backup address, a TLS flag
 * and the host environment. Its fields are public and final and set only in the constructor.
 */
package com.telbelia.sdk.mpos.bus;

import com.telbelia.sdk.mpos.XPayHostEnvironmentType;

public class HostUrlChangedEvent {

    public final String primaryIp;
    public final int primaryPort;
    public final String backupIp;
    public final int backupPort;
    public final boolean tlsEnabled;
    public final XPayHostEnvironmentType environment;

    public HostUrlChangedEvent(String primaryIp, int primaryPort, String backupIp, int backupPort, boolean tlsEnabled,
                               XPayHostEnvironmentType environment) {
        this.primaryIp = primaryIp;
        this.primaryPort = primaryPort;
        this.backupIp = backupIp;
        this.backupPort = backupPort;
        this.tlsEnabled = tlsEnabled;
        this.environment = environment;
    }

    /**
     * Builds an event with no backup address: backupIp is null and backupPort is 0.
     */
    public HostUrlChangedEvent(String primaryIp, int primaryPort,
        boolean tlsEnabled, XPayHostEnvironmentType environment) {
        this(primaryIp, primaryPort, null, 0, tlsEnabled, environment);
    }

    @Override
    public String toString() {

        // A null backupIp prints "no backup address set" in place of the backup IP and port, so a
        // backup port of 0 is never shown.
        return "HostUrlChanged; new primary IP: " + primaryIp + "; new port: " + primaryPort +
                (backupIp != null ? "; new backup IP: " + backupIp + "; new backup port: " + backupPort :
                        "; no backup address set") +
                "; TLS: " + (tlsEnabled ? "yes" : "no") + "; PMG environment=" + environment;
    }

}
