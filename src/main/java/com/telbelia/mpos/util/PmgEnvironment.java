/*
 * Describes each gateway environment by a TLS flag, a port and one or more host addresses given as
 * varargs; only DEBUG has TLS off.
 */
package com.telbelia.mpos.util;

public enum PmgEnvironment {

    DEBUG(false, 11142, "192.168.1.2", "10.15.71.90"), //CHECKSTYLE IGNORE
    UAT_TEST(true, 11186, "203.0.113.10"),
    AEVI_DEMO(true, 11186, "203.0.113.11"),
    AEVI_DEMO_2(true, 11185, "203.0.113.12"),
    PRODUCTION(true, 11186, "203.0.113.13", "203.0.113.14");

    public final boolean tls;
    public final int port;
    public final String[] ips;

    PmgEnvironment(boolean tls, int port, String... ips) {
        this.tls = tls;
        this.port = port;
        this.ips = ips;
    }

    /**
     * Both demo constants report UAT_TEST's name while keeping their own port and addresses.
     */
    public String getEnvironmentName() {
        if (this == PmgEnvironment.AEVI_DEMO || this == PmgEnvironment.AEVI_DEMO_2) {
            return PmgEnvironment.UAT_TEST.name();
        }

        return name();
    }
}
