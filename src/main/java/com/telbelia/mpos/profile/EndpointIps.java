/*
 * Holds a primary and a secondary IP string in a sparse array under keys 1 and 2. Each getter
 * returns null until its setter has stored a value.
 */
package com.telbelia.mpos.profile;

import android.util.SparseArray;

/**
 * Local model of all MasterPassEndpoints with their IPs
 */
public class EndpointIps {

    private final SparseArray<String> ips = new SparseArray<>(3);

    public String getPrimaryIp() {
        return ips.get(1);
    }

    public void setPrimaryIp(final String primaryIp) {
        this.ips.put(1, primaryIp);
    }

    public String getSecondaryIp() {
        return ips.get(2);
    }

    public void setSecondaryIp(final String secondaryIp) {
        this.ips.put(2, secondaryIp);
    }
}
