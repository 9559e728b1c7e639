/*
 * Encodes ARP messages with ArpEncoder, reads them back with ArpMessageParser, and checks the
 * frame layout, the hex dump and that a malformed frame is rejected. No Android runtime is
 * involved.
 */
package com.telbelia.sdk.mpos.util.arp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telbelia.sdk.mpos.exception.ArpException;
import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;
import com.telbelia.sdk.mpos.model.arp.message.EventResponseMessage;
import com.telbelia.sdk.mpos.model.arp.message.MessageType;
import com.telbelia.sdk.mpos.model.arp.message.NakMessage;

import org.junit.Test;

import java.util.List;

/** ARP frames as the phone writes and reads them. */
public class ArpCodecTest {

    @Test
    public void eventAnswerKeepsItsEventLetterAndNestedFields() throws ArpException {
        EventResponseMessage.EventResponseBuilder builder = new EventResponseMessage.EventResponseBuilder('F');
        builder.addFid(FidEnum.u, "0");
        // Adds a nested field: fid '8' with the extra characters 'F' and 'k'.
        builder.addIndexedFid(FidEnum.EIGHT, 'F', 'k', "1");
        int[] frame = ArpEncoder.encode(builder.build());

        assertEquals(0x02, frame[0]);
        assertEquals('h', frame[1]);
        // The two length bytes are read low byte first and count only the payload. The six other
        // bytes are the start byte, the type, the two length bytes, the LRC and the end byte.
        assertEquals(frame.length - 6, frame[2] | frame[3] << 8);
        // The LRC is computed over the bytes before its own position.
        assertEquals(ArpEncoder.lrc(frame, frame.length - 2), frame[frame.length - 2]);
        assertEquals(0x03, frame[frame.length - 1]);

        List<ArpFid> fids = ArpMessageParser.parse(frame).getFids();
        // The event letter given to the builder comes back as an 'e' field holding "F".
        assertTrue(fids.contains(new ArpFid('e', 0, 0, "F")));
        assertTrue(fids.contains(new ArpFid('u', 0, 0, "0")));
        assertTrue(fids.contains(new ArpFid('8', 'F', 'k', "1")));
    }

    @Test
    public void nakFrameIsReadBackAndDumpedAsHex() throws ArpException {
        byte[] bytes = ArpUtils.toByteArray(ArpEncoder.encode(new NakMessage()));
        // A NAK frame has no payload: length 00 00, and its LRC byte equals its type byte 0x15.
        // toHex puts a space after every byte, the last one included.
        assertEquals("02 15 00 00 15 03 ", ArpUtils.toHex(bytes));
        // messageLength counts the whole frame, so 6 for an empty payload.
        assertEquals(6, (int) ArpUtils.messageLength(bytes));
        ArpMessage message = ArpMessageParser.parse(ArpUtils.toUnsignedIntArray(bytes));
        assertEquals(MessageType.NAK, message.getType());
    }

    @Test
    public void frameWithWrongLengthIsRefused() {
        try {
            // The length bytes claim 1 payload byte, but the frame is only six bytes long and
            // leaves room for 0, so the parser must throw ArpException.
            ArpMessageParser.parse(new int[]{0x02, 0x06, 0x01, 0x00, 0x06, 0x03});
            fail();
        } catch (ArpException expected) {
        }
    }
}
