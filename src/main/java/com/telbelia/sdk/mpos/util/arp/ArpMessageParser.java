package com.telbelia.sdk.mpos.util.arp;

import com.telbelia.sdk.mpos.exception.ArpException;
import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;

/**
 * Turns one received frame (STX, type, length, body, LRC, ETX) into an ArpMessage.
 */
public class ArpMessageParser {

    public static ArpMessage parse(int[] frame) throws ArpException {
        if (frame == null || frame.length < 6) {
            throw new ArpException("Frame too short");
        }
        if (frame[0] != 0x02) {
            throw new ArpException("Frame does not start with STX");
        }
        int bodyLength = frame[2] | (frame[3] << 8);
        if (frame.length != bodyLength + 6) {
            throw new ArpException("Frame length " + frame.length + " does not match body length " + bodyLength);
        }
        if (frame[frame.length - 1] != 0x03) {
            throw new ArpException("Frame does not end with ETX");
        }
        return ArpDecoder.decodeMessage(frame, bodyLength);
    }
}
