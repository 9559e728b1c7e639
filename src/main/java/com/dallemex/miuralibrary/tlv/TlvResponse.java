/*
 * Parses one framed device reply and answers status questions about it. Byte 0 is the type, byte 1
 * the status, byte 2 the sequence and the last byte the LRC. Pending replies (status 0x01 or 0x41)
 * treat everything between header and LRC as data. Any other reply ends with SW1 and SW2 just
 * before the LRC. splitTlvs cuts a concatenated stream into such frames.
 */
package com.dallemex.miuralibrary.tlv;

import com.dallemex.miuralibrary.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public class TlvResponse {
    public static final String TAG = TlvResponse.class.getName();
    private byte[] status;
    private byte[] sequence;
    private byte[] sw1;
    private byte[] sw2;
    private byte[] raw;
    private byte[] lrc;
    private byte[] data;
    private byte[] type;
    private String statusWord;

    public static TlvResponse parse(byte[] response) {
        TlvResponse tlvResponse = new TlvResponse();
        tlvResponse.parseBytes(response);
        return tlvResponse;
    }

    public static List<byte[]> splitTlvs(byte[] bytes) {

        List<byte[]> listOfTlvs = new ArrayList<>();

        int i = 0;

        // Each item is 3 header bytes, then length data bytes, then one LRC byte. A length byte of
        // 5 gives a 9-byte item, so the next item starts 9 bytes later. The input must split
        // exactly into whole items.
        while (bytes.length > i) {
            int length = bytes[i + 2] & 0xff; // tlv data length
            int totalLength = 3/*header offset*/ + length + 1/*LRC byte*/; // the item size
            byte[] tlvRaw = ByteUtils.subArray(bytes, i, totalLength);
            listOfTlvs.add(tlvRaw);
            i += totalLength;
        }
        return listOfTlvs;
    }

    public void setStatusWord(String statusWord) {
        this.statusWord = statusWord;
    }

    public void setType(byte[] type) {
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public void setStatus(byte[] status) {
        this.status = status;
    }

    public byte[] getSw1() {
        return sw1;
    }

    public void setSequence(byte[] sequence) {
        this.sequence = sequence;
    }

    public byte[] getSw2() {
        return sw2;
    }

    public byte[] getLrc() {
        return lrc;
    }

    public void setRaw(byte[] raw) {
        this.raw = raw;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getStatus() {
        return status;
    }

    public void setSw1(byte[] sw1) {
        this.sw1 = sw1;
    }

    /**
     * Only usable after a non-pending reply has been parsed, since sw1 and sw2 are set only in
     * that branch.
     */
    public boolean isSuccess() {
        if (getSw1()[0] == (byte) 0x90 && getSw2()[0] == (byte) 0x00) {
            return true;
        } else {
            return false;
        }
    }

    public void setSw2(byte[] sw2) {
        this.sw2 = sw2;
    }

    public boolean isOk() {
        if (getStatus()[0] == (byte) 0x00) {
            return true;
        } else {
            return false;
        }
    }

    public void setLrc(byte[] lrc) {
        this.lrc = lrc;
    }

    public boolean isPending() {

        if (getStatus()[0] == (byte) 0x01 || getStatus()[0] == (byte) 0x41) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isWarning() {
        if (getStatus()[0] == (byte) 0x40) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs at least 4 bytes for a pending reply and 6 otherwise; shorter input throws while the
     * data array is sized.
     */
    public void parseBytes(byte[] response) {

        setRaw(response);

        //type
        setType(new byte[]{(byte) (response[0] & 0xff)});
        //status

        setStatus(new byte[]{(byte) (response[1] & 0xff)});

        setSequence(new byte[]{(byte) (response[2] & 0xff)});

        setLrc(new byte[]{(byte) (response[response.length - 1] & 0xff)});


        // For a 10-byte pending reply, data is bytes 3 to 8: 10 minus 4 for type, status, sequence
        // and LRC.
        if (getStatus()[0] == (byte) 0x01 || getStatus()[0] == (byte) 0x41) {
            byte[] data = new byte[response.length - 4];
            System.arraycopy(response, 3, data, 0, response.length - 4);
            setData(data);
        } else {
            // For a 10-byte reply, SW1 is byte 7, SW2 is byte 8, and data is bytes 3 to 6 (10
            // minus 6).
            setSw1(new byte[]{(byte) (response[response.length - 3] & 0xff)});
            setSw2(new byte[]{(byte) (response[response.length - 2] & 0xff)});
            // SW1 goes into the high byte and is ORed with SW2, then rendered as unpadded
            // lowercase hex: 0x90,0x00 gives "9000", while 0x01,0x02 gives "102".
            setStatusWord(Integer.toHexString((response[response.length - 3] & 0xff) << 8 | response[response.length - 2] & 0xff));


            byte[] data = new byte[response.length - 6];
            System.arraycopy(response, 3, data, 0, response.length - 6);
            setData(data);
        }


    }
}
