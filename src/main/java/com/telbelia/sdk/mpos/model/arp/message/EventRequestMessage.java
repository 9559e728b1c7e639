/*
 * Event request message that stores the caller's FID list under EVENT_REQ as given, without
 * copying or checking it.
 */
package com.telbelia.sdk.mpos.model.arp.message;

import com.telbelia.sdk.mpos.util.arp.ArpFid;

import java.util.List;

/**
 * EventRequestMessage request message type
 */
public class EventRequestMessage extends ArpMessage {

    public EventRequestMessage(List<ArpFid> fields) {
        super (MessageType.EVENT_REQ, fields);
    }

}
