/*
 * Maps each environment to an array of direct API base URLs; PRODUCTION lists two and the others
 * one, so the array length varies.
 */
package com.telbelia.mpos.util;

public enum MasterpassEndpoint {

    DEV(new String[]{"https://devapi.example/directAPI/"}),
    UAT(new String[]{"https://wallettest.partner.example/directAPI/"}),
    PRODUCTION(new String[]{"https://wallet.partner.example/directAPI/", "https://walletb.partner.example/directAPI/"});

    public final String[] masterPassEndpointIps;

    MasterpassEndpoint(String[] masterPassEndpointIps) {
        this.masterPassEndpointIps = masterPassEndpointIps;
    }
}
