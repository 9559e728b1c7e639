/*
 * Validated host endpoint made of an address, port, TLS flag and environment, used in pairs by
 * XPayHostSettings.
 */
package com.telbelia.sdk.mpos.model;

import com.telbelia.sdk.mpos.XPayHostEnvironmentType;

public class HostSenderUrl {

    public final String address;
    public final int port;
    public boolean tls;

    public final XPayHostEnvironmentType environment;

    public HostSenderUrl(String address, int port, boolean tls, XPayHostEnvironmentType environment) {
        // Blank addresses such as "  " are rejected as well as null. The environment is not
        // checked and may be null.
        if (address == null || address.trim().isEmpty())
            throw new IllegalArgumentException("address == null || address.trim().isEmpty()");
        if (port <= 0)
            throw new IllegalArgumentException("port <= 0");
        this.address = address;
        this.port = port;
        this.tls = tls;
        this.environment = environment;
    }

    @Override
    public String toString() {
        // Prints, for instance, url='host:443' with TLS.
        return "HostSenderUrl{" +
                "url='" + address + ':' + port + '\'' +
                ' ' + (tls ? "with TLS" : "without TLS") +
                ", environment=" + environment +
                '}';
    }
}
