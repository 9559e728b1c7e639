/*
 * Builds outgoing frames from ArpMessage objects in a growable IntArrayWriter. encode reserves
 * four header slots and lets encodeMessage write the body by type code. It then fills in the
 * length bytes, appends the LRC and end byte, and trims the array to its used length. Field
 * messages are flattened by encodeFields, which writes any missing parent headers so that the
 * decoder can rebuild fid and subFid from the level tags.
 */
package com.telbelia.sdk.mpos.util.arp;

import com.telbelia.sdk.mpos.exception.ArpException;
import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;
import com.telbelia.sdk.mpos.model.arp.message.KeepAliveMessage;
import com.telbelia.sdk.mpos.model.arp.message.NakMessage;

public class ArpEncoder {

    /**
     * Builds a whole frame: STX, type, body length (low byte first), body, LRC and ETX. The LRC is
     * the XOR of the type, length and body bytes.
     */
    public static int[] encode(ArpMessage arpMessage) throws ArpException {
        IntArrayWriter messageContent = new IntArrayWriter(new int[100], 4);
        messageContent.values[0] = 0x02;
        messageContent.values[1] = arpMessage.getType().getCode();
        encodeMessage(arpMessage, messageContent);
        int bodyLength = messageContent.length - 4;
        messageContent.values[2] = bodyLength & 0xff;
        messageContent.values[3] = (bodyLength >> 8) & 0xff;
        messageContent.ensureCapacity(2, 2);
        // The index is taken before lrc runs, so length has already moved past the LRC slot and
        // length - 1 is that slot. The XOR therefore covers slot 1 through the end of the body.
        // Example: an ACK holds 2,6,0,0, its LRC is 6^0^0 = 6, and the end byte 3 follows, giving
        // the frame 2,6,0,0,6,3.
        messageContent.values[messageContent.length++] = lrc(messageContent.values, messageContent.length - 1);
        messageContent.values[messageContent.length++] = 0x03;
        messageContent.trim();
        return messageContent.values;
    }

    /**
     * XOR of the bytes from index 1 (the type) up to, not including, index end.
     */
    public static int lrc(int[] frame, int end) {
        int lrc = 0;
        for (int i = 1; i < end; i++) {
            lrc ^= frame[i];
        }
        return lrc & 0xff;
    }

    /**
     * Dispatch reads the type code already stored in slot 1. Type 83 writes an empty body, and any
     * unlisted code raises ArpException.
     */
    static void encodeMessage(ArpMessage arpMessage, IntArrayWriter messageContent) throws ArpException {
        switch (messageContent.values[1]) {
            case 99:  //Transaction response
            case 101: //Event request
            case 104: //Event response
            case 116: //Transaction
                encodeFields(arpMessage, messageContent);
                break;
            case   6: //ACK
            case  83: //no fields are written for these types
                break;
            case 65: //KeepAlive
                encodeKeepAlive((KeepAliveMessage) arpMessage, messageContent);
                break;
            case 21: //NAK
                encodeNak((NakMessage) arpMessage, messageContent);
                break;
            default:
                throw new ArpException("Message type 0x" + Integer.toHexString(messageContent.values[1]) + " is not implemented");
        }
    }

    private static void encodeKeepAlive(KeepAliveMessage keepAlive, IntArrayWriter messageContent) {
        if (keepAlive.isEnabled()) {
            messageContent.values[messageContent.length++] = 0x01;
        }
    }

    private static void encodeNak(NakMessage nakMessage, IntArrayWriter messageContent) {
        if (nakMessage.isEnabled()) {
            messageContent.values[messageContent.length++] = 0x01;
        }
    }

    /**
     * Writes the tag level, the deepest id and the value bytes masked to 0..255. Room is reserved
     * first, growing by at least 50 slots when needed.
     */
    private static void encodeField(ArpFid fid, IntArrayWriter messageContent) {
        byte[] value = ArpUtils.encodeText(fid.value);
        messageContent.ensureCapacity(value.length + 2, 50);
        messageContent.values[messageContent.length++] = fid.getTagLevel();
        messageContent.values[messageContent.length++] = fid.getDeepestId();
        for (byte aValue : value) {
            messageContent.values[messageContent.length++] = (aValue & 0xff);
        }
    }

    /**
     * Before a child field, a header with an empty value is written for each ancestor whose id
     * changed since the previous field. This relies on getFids returning fields of one parent next
     * to each other. Example: (101,116,"42") then (101,117,"7") writes 27,101, then 28,116 with
     * the bytes of "42", then 28,117 with "7".
     */
    private static void encodeFields(ArpMessage arpMessage, IntArrayWriter messageContent) {
        int previousFid = 0;
        int previousSubFid = 0;
        for (ArpFid fid : arpMessage.getFids()) {
            if (previousFid != fid.fid && (fid.subFid > 0 || fid.subSubFid > 0)) {
                encodeField(new ArpFid(fid.fid), messageContent);
            }
            if ((previousFid != fid.fid || previousSubFid != fid.subFid) && fid.subSubFid > 0) {
                encodeField(new ArpFid(fid.fid, fid.subFid), messageContent);
            }
            previousFid = fid.fid;
            previousSubFid = fid.subFid;
            encodeField(fid, messageContent);
        }
    }

}
