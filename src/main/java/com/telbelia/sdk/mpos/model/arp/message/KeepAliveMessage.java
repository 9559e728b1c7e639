/*
 * Keep-alive message of type KEEP_ALIVE with no FIDs.
 */
package com.telbelia.sdk.mpos.model.arp.message;

/**
 * Keep alive message type
 */
public class KeepAliveMessage extends ArpMessage  {

    /**
     * Plain flag that stays false until setEnabled is called; it is not carried in the FID list.
     */
    private boolean enabled;

    public KeepAliveMessage() {
        super(MessageType.KEEP_ALIVE);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
