/*
 * Value object for one service seen by network service discovery. The service name is fixed at
 * construction. Port, address and the advertised SN, IP, ALIAS and TID values are filled in later
 * through setters. Equality and hashing cover all seven fields, so two devices with the same name
 * but a different port or alias are not equal.
 */
package com.telbelia.sdk.mpos.mdns;

public class NsdDevice {
    private String serviceName;
    /**
     * Boxed so that it stays null until a host and a non-zero port are known.
     */
    private Integer port;
    private String address;
    private String sn;
    private String ip;
    private String alias;
    private String tid;

    /**
     * The name must be non-null, because equals and hashCode call methods on it directly.
     */
    NsdDevice(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getSn() {
        return sn;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public Integer getPort() {
        return port;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NsdDevice that = (NsdDevice) o;

        // Each optional field is compared null-safely: it matches when both sides are equal or
        // both are null.
        return serviceName.equals(that.serviceName) &&
                (port != null ? port.equals(that.port) : that.port == null) &&
                (address != null ? address.equals(that.address) : that.address == null) &&
                (sn != null ? sn.equals(that.sn) : that.sn == null) &&
                (ip != null ? ip.equals(that.ip) : that.ip == null) &&
                (alias != null ? alias.equals(that.alias) : that.alias == null) &&
                (tid != null ? tid.equals(that.tid) : that.tid == null);

    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual multiplier of 31, and a null field adds 0. This keeps
        // it consistent with equals.
        int result = serviceName.hashCode();
        result = 31 * result + (port != null ? port.hashCode() : 0);
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + (sn != null ? sn.hashCode() : 0);
        result = 31 * result + (ip != null ? ip.hashCode() : 0);
        result = 31 * result + (alias != null ? alias.hashCode() : 0);
        result = 31 * result + (tid != null ? tid.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "XPayLanDeviceResponse{" +
                "serviceName='" + serviceName + '\'' +
                ", port=" + port +
                ", address='" + address + '\'' +
                ", sn='" + sn + '\'' +
                ", ip='" + ip + '\'' +
                ", alias='" + alias + '\'' +
                ", tid='" + tid + '\'' +
                '}';
    }
}
