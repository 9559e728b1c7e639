package com.telbelia.sdk.mpos.task;

import com.telbelia.sdk.mpos.exception.ArpException;
import com.telbelia.sdk.mpos.exception.SendArpTimeoutException;
import com.telbelia.sdk.mpos.model.ReceivedMessage;
import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;

/**
 * Interface that describes methods for client notification and for serialization and
 * parsing of ARP-messages.
 */
public interface TerminalTransport {

    /**
     * Notifies the client application about important events
     *
     * @param message the message to send to device
     */
    void writeObject(Object message);

    /**
     * @param arpMessage the {@code ArpMessage} to serialize
     * @return byte array representing the specified {@code arpMessage}
     * @throws ArpException             if the specified {@code arpMessage} contains invalid fields, fids, etc.
     * @throws SendArpTimeoutException if timeout did not allow sending message
     */
    byte[] serialize(ArpMessage arpMessage) throws ArpException, SendArpTimeoutException;

    /**
     * Converts a received message into an ARP message. It may also send while parsing, as
     * PmgMessageTask forwards host messages here, hence SendArpTimeoutException.
     */
    ArpMessage parseMessage(ReceivedMessage msg) throws ArpException, SendArpTimeoutException;

}
