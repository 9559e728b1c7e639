/*
 * Maps each deployment environment to an array of device handshake URLs, exposed through a public
 * final field; every constant here holds exactly one entry.
 */
package com.telbelia.mpos.util;

public enum DeviceApiEndpoint {

    DEBUG(new String[]{"http://192.168.1.2:8080/smartpos-backend-device/handshake"}),
    UAT_TEST(new String[]{"https://portal.vendor-test.example/mpos-device/handshake"}),
    PRODUCTION(new String[]{"https://portal.vendor.example/mpos-device/handshake"});

    public final String[] deviceApiEndpointIps;

    DeviceApiEndpoint(String[] deviceApiEndpointIps) {
        this.deviceApiEndpointIps = deviceApiEndpointIps;
    }
}
