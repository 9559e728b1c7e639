package com.telbelia.sdk.mpos.bus.event.topup;

/**
 * Enumeration of service message types.
 *
 */
public enum XPayVASMessageType {

    /**
     * VAS check controller type
     */
    CHECK('m'),
    /**
     * VAS register controller type
     */
    REGISTER('M'),
    /**
     * VAS verify controller type
     */
    VERIFY('V'),
    /**
     * VAS payout controller type
     */
    PAYOUT('W'),
    /**
     * VAS cancel controller type
     */
    CANCEL('C');


    private final char serviceName;

    XPayVASMessageType(char serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Find VAS message type by its service name character
     *
     * @param serviceName the message service name character
     * @return XPayVASMessageType
     */
    public static XPayVASMessageType fromServiceName(char serviceName) {
        for (XPayVASMessageType ms : XPayVASMessageType.values()) {
            if (serviceName == ms.serviceName) {
                return ms;
            }
        }
        throw new IllegalArgumentException("Unknown name of XPayVASMessageType, value='" + serviceName + "'");
    }

    /**
     * Get the string representation of the service name for this message type
     *
     * @return String
     */
    public String getServiceName() {
        return String.valueOf(serviceName);
    }
}
