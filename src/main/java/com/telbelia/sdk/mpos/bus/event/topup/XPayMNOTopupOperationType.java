package com.telbelia.sdk.mpos.bus.event.topup;

/**
 * Enumeration of MNO topup operation types.
 *
 */
public enum XPayMNOTopupOperationType {

    /**
     * MNO Topup Check type
     */
    CHECK('m'),
    /**
     * MNO Topup Charge type
     */
    CHARGE('M'),
    /**
     * MNO Topup Revoke type
     */
    REVOKE('Q');


    private final char serviceName;

    XPayMNOTopupOperationType(char serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Find MNO topup operation type by its service name character
     *
     * @param serviceName the operation service name character
     * @return XPayMNOTopupOperationType
     */
    public static XPayMNOTopupOperationType fromServiceName(char serviceName) {
        for (XPayMNOTopupOperationType ms : XPayMNOTopupOperationType.values()) {
            if (serviceName == ms.serviceName) {
                return ms;
            }
        }
        throw new IllegalArgumentException("Unknown name of MNOTopupOperationType, value='" + serviceName + "'");
    }

    /**
     * Get the string representation of the service name for this operation
     *
     * @return String
     */
    public String getServiceName() {
        return String.valueOf(serviceName);
    }
}
