package com.telbelia.sdk.mpos.model.arp.message;

import com.telbelia.sdk.mpos.util.arp.ArpFid;

import java.util.ArrayList;
import java.util.List;

/**
 * An ARP message - the base class for all messages.
 * Each message has a collection of FIDs by default,
 * although the implementation may not require these for control messages
 * such as ACK/NAK/SYN.
 */
public abstract class ArpMessage {

    private MessageType type = null;
    private List<ArpFid> fids = new ArrayList<>();

    public ArpMessage() {
    }

    ArpMessage(MessageType type) {
        this.type = type;
    }

    ArpMessage(MessageType type, List<ArpFid> fids) {
        this.type = type;
        this.fids = fids;
    }

    public List<ArpFid> getFids() {
        return fids;
    }

    public MessageType getType() {
        return type;
    }

    public String dump() {
        StringBuilder b = new StringBuilder(type.name());
        b.append('[');
        b.append(Integer.toHexString(type.getCode()));
        b.append(']');

        for (ArpFid f : fids) {
            b.append('\n');
            b.append(f.encode());
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return "ArpMessage{" +
                "type=" + type +
                ", fids=" + fids +
                '}';
    }
}
