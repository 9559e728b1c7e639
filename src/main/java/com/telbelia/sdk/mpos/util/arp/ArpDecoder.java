/*
 * Turns a received frame, one byte per int slot, into a typed ArpMessage. decodeMessage picks a
 * decoder from the type code in slot 1. Field-carrying types go through parseFields, which
 * rebuilds the fid tree from the tag bytes in the body. KEEP_ALIVE and NAK only check an optional
 * one-byte body. The slot layout matches what ArpEncoder writes: start byte, type, two length
 * bytes, body from slot 4, then LRC and end byte.
 */
package com.telbelia.sdk.mpos.util.arp;

import com.telbelia.sdk.mpos.exception.ArpException;
import com.telbelia.sdk.mpos.model.arp.message.AckMessage;
import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;
import com.telbelia.sdk.mpos.model.arp.message.EventRequestMessage;
import com.telbelia.sdk.mpos.model.arp.message.EventResponseMessage;
import com.telbelia.sdk.mpos.model.arp.message.KeepAliveMessage;
import com.telbelia.sdk.mpos.model.arp.message.NakMessage;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;
import com.telbelia.sdk.mpos.model.arp.message.TransactionResponseMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ArpDecoder {

    /**
     * len is the body length, and only the KEEP_ALIVE and NAK branches read it. An unknown type
     * code raises ArpException, which names the code in hex.
     */
    static ArpMessage decodeMessage(int[] payload, int len) throws ArpException {
        ArpMessage result;
        switch (payload[1]) {
            case  65: //Keep alive
                result = decodeKeepAlive(payload, len);
                break;
            case 101: //Event
                result = new EventRequestMessage(parseFields(payload));
                break;
            case 116: //Transaction
                result = new TransactionRequestMessage(parseFields(payload));
                break;
            case  99: //Transaction response
                result = new TransactionResponseMessage(parseFields(payload));
                break;
            case 104: //Event response
                result = new EventResponseMessage(parseFields(payload));
                break;
            case   6: //ACK
                result = new AckMessage();
                break;
            case  21: //NAK
                result = decodeNak(payload, len);
                break;
            default:
                throw new ArpException("Unknown type of fid 0x" + Integer.toHexString(payload[1]) + ".");
        }
        return result;
    }

    /**
     * Bytes 27, 28 and 29 open a field at level one, two or three. The byte after the tag is that
     * level's id, and the bytes up to the next tag are the value. Level two copies fid from the
     * field before it, and level three copies fid and subFid, so a parent must come first.
     * Example: body 27,101,28,116,52,50 yields one field (101, 116, 0) whose value is bytes 52,50
     * decoded by ArpUtils.
     */
    private static List<ArpFid> parseFields(int[] v) {
        ArpFid arpFid = new ArpFid();
        boolean sub = false;
        int tag = 0;
        boolean start = false;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        List<ArpFid> fields = new ArrayList<ArpFid>();
        // The bounds come from v.length, not len. Slots 0 to 3 are the header, and the last two
        // slots are the LRC and end byte.
        for (int i = 4; i < v.length - 2; i++) {
            if (v[i] == 27 || v[i] == 28 || v[i] == 29) {
                // A field with no value bytes is never kept, which drops the empty parent headers
                // that ArpEncoder writes.
                if (start && byteArrayOutputStream.size() != 0) { //save previous ID (value)
                    arpFid.value = ArpUtils.decodeText(byteArrayOutputStream.toByteArray());
                    byteArrayOutputStream.reset();
                    fields.add(arpFid);
                }
                switch (v[i]) {
                    case 27:
                        arpFid = new ArpFid();
                        break;
                    case 28:
                        arpFid = new ArpFid(arpFid.fid);
                        break;
                    case 29:
                        arpFid = new ArpFid(arpFid.fid, arpFid.subFid);
                        break;
                    default:
                }
                tag = v[i];
                start = true;
                sub = true;
            }
            else if (sub) {
                if (tag == 27) {
                    arpFid.fid = v[i];
                }
                else if (tag == 28) {
                    arpFid.subFid = v[i];
                }
                else if (tag == 29) {
                    arpFid.subSubFid = v[i];
                }
                sub = false;
            }
            else if (start) {
                byteArrayOutputStream.write(v[i]);
            }
        }

        // The last field has no following tag to trigger its save, so it is flushed here.
        if (start && byteArrayOutputStream.size() != 0) { //save previous ID (value)
            arpFid.value = ArpUtils.decodeText(byteArrayOutputStream.toByteArray());
            byteArrayOutputStream.reset();
            fields.add(arpFid);
        }

        try {
            byteArrayOutputStream.close();
        } catch (IOException ioe) {
            //does nothing
        }

        // Callers get fields in ArpFid.compareTo order, not wire order, in a list they cannot
        // modify.
        Collections.sort(fields);
        return Collections.unmodifiableList(fields);
    }

    /**
     * An empty body gives a plain NAK, and a single 0x01 body byte gives an enabled one. Any other
     * length or byte raises ArpException. decodeKeepAlive follows the same rules.
     */
    private static NakMessage decodeNak(int[] payload, int len) throws ArpException {
        if (len == 0) {
            return new NakMessage();
        }

        if (len > 1) {
            throw new ArpException("Unexpected NAK packet length, got " + len);
        }

        if (payload[4] != 0x01) {
            throw new ArpException("Unexpected NAK packet value, got " + payload[4]);
        }

        NakMessage msg = new NakMessage();
        msg.setEnabled(true);
        return msg;
    }

    private static KeepAliveMessage decodeKeepAlive(int[] payload, int len) throws ArpException {
        if (len == 0) {
            return new KeepAliveMessage();
        }

        if (len > 1) {
            throw new ArpException("Unexpected KEEP_ALIVE packet length, got " + len);
        }

        if (payload[4] != 0x01) {
            throw new ArpException("Unexpected KEEP_ALIVE packet value, got " + payload[4]);
        }

        KeepAliveMessage msg = new KeepAliveMessage();
        msg.setEnabled(true);
        return msg;
    }
}
