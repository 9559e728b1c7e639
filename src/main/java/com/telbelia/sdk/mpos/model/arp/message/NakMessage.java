/*
 * NAK control message with no FIDs and a separate enabled flag.
 */
package com.telbelia.sdk.mpos.model.arp.message;

/**
 * Nak message type
 */
public class NakMessage extends ArpMessage  {

    /**
     * Defaults to false and changes only through setEnabled.
     */
    private boolean enabled;

    public NakMessage() {
        super(MessageType.NAK);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
