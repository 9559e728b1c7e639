/*
 * Control message carrying only the ACK type and no FIDs.
 */
package com.telbelia.sdk.mpos.model.arp.message;

/**
 * AckMessage message type
 */
public class AckMessage extends ArpMessage {

    public AckMessage() {
        super(MessageType.ACK);
    }

}
