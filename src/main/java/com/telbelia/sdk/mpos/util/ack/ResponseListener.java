package com.telbelia.sdk.mpos.util.ack;

import com.telbelia.sdk.mpos.model.arp.message.MessageType;

/**
 * Rules for acknowledging frames relayed between the terminal and the host.
 */
public class ResponseListener {

    /**
     * Control frames (ACK, NAK, SYN) are not acknowledged by the other side.
     */
    public static boolean isNoAck(byte command) {
        return command == MessageType.ACK.getCode() || command == MessageType.NAK.getCode()
                || command == MessageType.SYN.getCode();
    }

    /**
     * True when the frame is a NAK.
     */
    public static boolean isNack(byte[] frame) {
        return frame != null && frame.length > 1 && frame[1] == MessageType.NAK.getCode();
    }
}
