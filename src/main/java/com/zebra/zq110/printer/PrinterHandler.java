/*
 * Turns raw printer replies and connection events into messages for a UI handler. handleMessage
 * relays most events to uiHandler, boxing the connection state into obj, and sends read bytes
 * through parseHeader and then dispatchMessage. parseHeader strips a 4-byte status header and
 * reports it only when it changes. dispatchMessage is a state machine: state names the reply being
 * awaited, and bytes collect in receiveBuffer until a case recognises a complete frame. Most cases
 * then return state to 0, where incoming bytes are read as MSR data. A state change with arg1 2
 * starts a chain that identifies the printer and then reads the MSR sentinels for tracks 1, 2 and
 * 3.
 */
package com.zebra.zq110.printer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zebra.zq110.Config;
import com.zebra.zq110.encoding.SentinelParser;
import com.zebra.zq110.util.ByteUtil;
import com.zebra.zq110.util.PrinterCommands;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PrinterHandler extends Handler {

    private static final boolean DEBUG = Config.DEBUG;
    // message type
    private static final int STANDARD_RESPONSE = 1;
    /**
     * These are the what codes sent to uiHandler; arg1 says which reply is carried, such as 6 for
     * a changed header or 14 for MSR tracks.
     */
    private static final int EXTENDED_RESPONSE = 2;
    /**
     * This is the baseline header, and lastHeader starts as a copy of it, so a first header equal
     * to this one produces no status message.
     */
    private final byte[] expectedHeader = new byte[]{(byte) 0x10, (byte) 0x00, (byte) 0x00, (byte) 0x0f};
    private PrinterConnection connection;
    private Handler uiHandler;
    /**
     * Holds the reply dispatchMessage is waiting for; 0 means none is pending. setState sets it
     * from outside, and the cases of dispatchMessage advance it.
     */
    private int state;
    /**
     * Collects the chunks of a reply that spans several reads; it is cleared when a reply
     * completes, on setState, or when a chunk would not fit.
     */
    private ByteBuffer receiveBuffer;
    /**
     * Gathers status bits across the two one-byte replies of states 3 and 4; case 4 reports it and
     * sets it back to zero.
     */
    private int statusFlags;
    private SentinelParser msrParser;
    private byte[] lastHeader = new byte[4];

    /**
     * Binds to the calling thread's Looper, since the Handler constructor with no arguments needs
     * that thread to have one.
     */
    public PrinterHandler(PrinterConnection connection, Context context, Handler handler) {
        this.connection = connection;
        this.uiHandler = handler;
        this.state = 0;
        this.msrParser = new SentinelParser();
        for (int i = 0; i < lastHeader.length; i++) {
            lastHeader[i] = expectedHeader[i];
        }
        this.receiveBuffer = ByteBuffer.allocate(1024);
    }

    /**
     * Same setup as the other constructor, but handleMessage runs on the given looper's thread.
     */
    public PrinterHandler(PrinterConnection connection, Context context, Handler handler, Looper looper) {
        super(looper);
        this.connection = connection;
        this.uiHandler = handler;
        this.state = 0;
        this.msrParser = new SentinelParser();
        for (int i = 0; i < lastHeader.length; i++) {
            lastHeader[i] = expectedHeader[i];
        }
        this.receiveBuffer = ByteBuffer.allocate(1024);
    }

    /**
     * Byte 1 must be 0 and byte 3 must be 0x0f. It returns true even when the header is unchanged,
     * so the caller strips the 4 bytes either way. Example: the header 0x48,0x00,0x0c,0x0f gives
     * printerStatus 0x4c, which is sent as arg2 with arg1 6.
     */
    private boolean parseHeader(byte[] buffer, int len) {
        if (len >= 4 && buffer[1] == 0 && buffer[3] == 0x0f) {
            byte[] nHeader = ByteUtil.copyOfRange(buffer, 0, 4);
            if (!Arrays.equals(nHeader, lastHeader)) {
                //  보유한 헤더값과 비교하여 다른경우 값을 설정
                this.lastHeader = nHeader;
                int printerStatus = 0;

                // Bits taken from byte 0 keep their positions, while bits 0x20 and 0x40 of byte 1
                // are moved to 0x02 and 0x04.
                if ((this.lastHeader[0] & 0x08) == 0x08) printerStatus |= 0x08;
                if ((this.lastHeader[0] & 0x20) == 0x20) printerStatus |= 0x20;
                if ((this.lastHeader[0] & 0x40) == 0x40) printerStatus |= 0x40;
                if ((this.lastHeader[1] & 0x20) == 0x20) printerStatus |= 0x02;
                if ((this.lastHeader[1] & 0x40) == 0x40) printerStatus |= 0x04;

                // Both 0x04 and 0x08 must be set; a lone 0x08 in byte 2 adds nothing.
                if ((this.lastHeader[2] & 0x0c) == 0x0c) printerStatus |= 0x0c;

                uiHandler.obtainMessage(EXTENDED_RESPONSE, 6, printerStatus, connection.getState()).sendToTarget();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Restoring the baseline means the next header that differs from it is reported again.
     * receiveBuffer and statusFlags are left unchanged.
     */
    void reset() {
        this.state = 0;
        for (int i = 0; i < lastHeader.length; i++) {
            lastHeader[i] = expectedHeader[i];
        }
    }

    /**
     * Clearing here makes the new state match its reply from the first byte, rather than after
     * bytes left over from an earlier reply.
     */
    void setState(int state) {
        this.state = state;
        receiveBuffer.clear();
    }

    /**
     * Takes one chunk with any header already removed. Cases that recognise a whole reply break to
     * the clear at the end. Cases that return either keep the buffer growing with the next chunk
     * or clear it themselves.
     */
    public void dispatchMessage(byte[] readBuff) {
        // these states work on the incoming bytes only, not on the receive buffer
        if (state != 1 && state != 3 && state != 4 && state != 7 && state != 10
                && state != 11) {
            // Example: with 1000 bytes buffered, a 30-byte chunk finds only 24 bytes free. The old
            // bytes are dropped and the chunk starts a new buffer. A chunk larger than 1024 bytes
            // is discarded.
            if (readBuff.length > receiveBuffer.remaining()) {
                // drop the incomplete response that no longer fits into the receive buffer
                receiveBuffer.clear();
                if (readBuff.length > receiveBuffer.capacity()) return;
            }
            receiveBuffer.put(readBuff);
        }
        if (DEBUG) Log.d("PrinterHandler", "dispatchMessage(" + ByteUtil.toHex(readBuff) + ")");
        if (DEBUG) Log.d("PrinterHandler", "CurrentProcess: " + state + ", ReceiveBuffer: " + ByteUtil.toHex(ByteUtil.copyOfRange(receiveBuffer.array(), 0, receiveBuffer.position())));
        switch (state) {
            case 0: {
                // process MSR data
                boolean processed = msrParser.handleMultiByteSentinelMode(ByteUtil.copyOfRange(receiveBuffer.array(), 0, receiveBuffer.position()));
                if (DEBUG) Log.i("PrinterHandler", "MSR data: " + processed);
                if (processed) {
                    // This message is obtained from this handler, but uiHandler.sendMessage
                    // retargets it, so uiHandler receives the three tracks.
                    Message message = obtainMessage(EXTENDED_RESPONSE, 14, -1, connection.getState());
                    Bundle bundle = new Bundle();
                    byte[][] msr = this.msrParser.getSentinelValues();
                    bundle.putByteArray("msr_track1", msr[0]);
                    bundle.putByteArray("msr_track2", msr[1]);
                    bundle.putByteArray("msr_track3", msr[2]);
                    message.setData(bundle);
                    uiHandler.sendMessage(message);
                } else {
                    return;
                }
                break;
            }
            case 1: {
                // Only the current chunk is used, decoded with the platform charset and trimmed.
                // Any other text is ignored, and the state stays 1.
                String readMessage = new String(readBuff);
                String sanitizedMessage = readMessage.trim();
                if (sanitizedMessage.equals("_Example Devices")) {
                    this.state = 0;
                    // This overload takes what and an Object, so the int connection state is boxed
                    // into obj.
                    Message message = uiHandler.obtainMessage(8, connection.getState());
                    message.sendToTarget();
                }
                return;
            }
            case 3: {
                // Only a one-byte chunk counts. Example: 0x0c gives flags 0x0c, and a second byte
                // of 0x60 in state 4 makes them 0x6c.
                if (readBuff.length == 1) {
                    if ((readBuff[0] & 0x04) == 0x04) this.statusFlags |= 0x04;
                    if ((readBuff[0] & 0x08) == 0x08) this.statusFlags |= 0x08;
                    if ((readBuff[0] & 0x20) == 0x20) this.statusFlags |= 0x20;
                    if ((readBuff[0] & 0x40) == 0x40) this.statusFlags |= 0x40;
                    this.state = 4;
                    // The state moves to 4 before the next request is sent, so the one-byte reply
                    // to it is handled by case 4.
                    this.connection.send(4, 0);
                }
                return;
            }
            case 4: {
                if (readBuff.length != 1) return;
                // 0x60 is added only when both of its bits are set.
                if ((readBuff[0] & 0x60) == 0x60) this.statusFlags |= 0x60;
                this.state = 0;
                uiHandler.obtainMessage(EXTENDED_RESPONSE, 2, statusFlags, connection.getState()).sendToTarget();
                statusFlags = 0;
                return;
            }
            case 5: {
                // A reply is complete when it starts with '_' and the last buffered byte is 0;
                // until then, bytes keep accumulating.
                if (receiveBuffer.get(0) == '_' && receiveBuffer.get(receiveBuffer.position() - 1) == 0)
                {
                    state = 0;
                    // The array is one shorter than the buffer to skip the '_', and copying stops
                    // at the first 0; trim then drops the unused zero slots. Example:
                    // '_','A','B',0 gives the id "AB".
                    byte [] fwversion = new byte[receiveBuffer.position() - 1];
                    int i = 1;
                    while (i < receiveBuffer.position() && receiveBuffer.get(i) != 0) {
                        fwversion[i - 1] = receiveBuffer.get(i);
                        i++;
                    }
                    String printerId = new String(fwversion).trim();
                    Message message = uiHandler.obtainMessage(EXTENDED_RESPONSE, 5, -1, connection.getState());
                    Bundle bundle = new Bundle();
                    bundle.putString("printer_id", printerId);
                    message.setData(bundle);
                    uiHandler.sendMessage(message);
                } else {
                    return;
                }
                break;
            }
            case 9: {
                // The frame is '7','r','@', then pairs of ASCII digits, then a final 0. The single
                // byte 6 is sent back before the digits are decoded.
                if (receiveBuffer.position() >= 4 && receiveBuffer.get(0) == '7' && receiveBuffer.get(1) == 'r' && receiveBuffer.get(2) == '@' && receiveBuffer.get(receiveBuffer.position() - 1) == 0) {
                    this.state = 0;
                    this.connection.send(new byte[]{6}, false);
                    List<Integer> nvImageKeyCodeList = new ArrayList<>();
                    int i = 3;
                    // each key code is two ASCII digits
                    while (i < receiveBuffer.position() - 1 && receiveBuffer.get(i) != 0) {
                        // Example: '7','r','@','0','3','1','2',0 gives the codes 3 and 12. The
                        // loop stops before the final byte, and the codes are sorted before they
                        // are bundled.
                        nvImageKeyCodeList.add((receiveBuffer.get(i) - 0x30) * 10 + (receiveBuffer.get(i + 1) - 0x30));
                        i += 2;
                    }
                    Message message = uiHandler.obtainMessage(EXTENDED_RESPONSE, 9, -1, connection.getState());
                    // When there are no key codes, the message is sent with no bundle at all.
                    if (nvImageKeyCodeList.size() > 0) {
                        int[] codes = new int[nvImageKeyCodeList.size()];
                        for (int j = 0; j < codes.length; j++) codes[j] = nvImageKeyCodeList.get(j);
                        Arrays.sort(codes);
                        Bundle bundle = new Bundle();
                        bundle.putIntArray("nv_image_key_codes", codes);
                        message.setData(bundle);
                    }
                    uiHandler.sendMessage(message);
                } else {
                    return;
                }
                break;
            }
            // The first chunk is passed up unparsed as direct_io, and the state returns to 0, so
            // any later chunks of the same reply are handled in state 0.
            case 7: {
                this.state = 0;
                Message message = uiHandler.obtainMessage(EXTENDED_RESPONSE, 7, -1, connection.getState());
                Bundle bundle = new Bundle();
                bundle.putByteArray("direct_io", readBuff);
                message.setData(bundle);
                uiHandler.sendMessage(message);
                return;
            }
            // States 10 and 11 take any chunk as the reply without reading its bytes, and report
            // their own number as arg1 under what 3.
            case 10: {
                this.state = 0;
                Message message = uiHandler.obtainMessage(3, 10, -1, connection.getState());
                message.sendToTarget();
                return;
            }
            case 11: {
                this.state = 0;
                Message message = uiHandler.obtainMessage(3, 11, -1, connection.getState());
                message.sendToTarget();
                return;
            }
            case 17: {
                // The sentinel replies share one frame: '7', 0x81, the track digit, then data
                // ending in 0. The buffer is cleared here because the return skips the clear at
                // the end, and the read for the next track follows.
                if (receiveBuffer.position() >= 4 && receiveBuffer.get(0) == '7' && (receiveBuffer.get(1) & 0xFF) == 0x81 && receiveBuffer.get(2) == '1' && receiveBuffer.get(receiveBuffer.position() - 1) == 0) {
                    msrParser.setSentinelCharacter(ByteUtil.copyOfRange(receiveBuffer.array(), 0, receiveBuffer.position()), 1);
                    this.state = 18;
                    receiveBuffer.clear();
                    connection.send(PrinterCommands.READ_MSR_SENTINEL_2, false);
                }
                return;
            }
            case 18: {
                if (receiveBuffer.position() >= 4 && receiveBuffer.get(0) == '7' && (receiveBuffer.get(1) & 0xFF) == 0x81 && receiveBuffer.get(2) == '2' && receiveBuffer.get(receiveBuffer.position() - 1) == 0) {
                    msrParser.setSentinelCharacter(ByteUtil.copyOfRange(receiveBuffer.array(), 0, receiveBuffer.position()), 2);
                    this.state = 19;
                    receiveBuffer.clear();
                    connection.send(PrinterCommands.READ_MSR_SENTINEL_3, false);
                }
                return;
            }
            case 19: {
                if (receiveBuffer.position() >= 4 && receiveBuffer.get(0) == '7' && (receiveBuffer.get(1) & 0xFF) == 0x81 && receiveBuffer.get(2) == '3' && receiveBuffer.get(receiveBuffer.position() - 1) == 0) {
                    msrParser.setSentinelCharacter(ByteUtil.copyOfRange(receiveBuffer.array(), 0, receiveBuffer.position()), 3);
                    this.state = 0;
                    receiveBuffer.clear();
                    // Once track 3 is stored, the chain ends with a STANDARD_RESPONSE whose arg1
                    // is 2.
                    Message message = uiHandler.obtainMessage(STANDARD_RESPONSE, 2, -1, connection.getState());
                    message.sendToTarget();
                }
                return;
            }
            case 13: {
                // trim removes the trailing 0 but keeps the leading '_', so isSupported sees the
                // id with its '_'.
                String printerId = new String(receiveBuffer.array(), 0, receiveBuffer.position()).trim();
                if (receiveBuffer.get(0) == '_' && receiveBuffer.get(receiveBuffer.position() - 1) == 0) {
                    // A supported printer starts the sentinel chain at track 1; otherwise the
                    // state goes idle and connection.reset() is called.
                    if (connection.isSupported(printerId)) {
                        this.state = 17;
                        this.connection.send(PrinterCommands.READ_MSR_SENTINEL_1, false);
                    } else {
                        this.state = 0;
                        this.connection.reset();
                    }
                } else {
                    return;
                }
                break;
            }
            case 15: {
                // Exactly 4 bytes are needed: '7','E',code,0. The code byte is signed, so values
                // above 0x7f reach arg2 as negative numbers.
                if (receiveBuffer.position() == 4 && receiveBuffer.get(0) == '7' && receiveBuffer.get(1) == 'E' && receiveBuffer.get(3) == 0) {
                    byte supportedCommandSetCode = receiveBuffer.get(2);
                    this.state = 0;
                    Message message = uiHandler.obtainMessage(EXTENDED_RESPONSE, 15, supportedCommandSetCode, connection.getState());
                    message.sendToTarget();
                } else {
                    return;
                }
                break;
            }
            case 16: {
                // The frame may be longer than 4 bytes, but only bytes 0 to 3 are checked. Byte 2
                // becomes a signed arg2.
                if (receiveBuffer.position() >= 4 && receiveBuffer.get(0) == '7' && (receiveBuffer.get(1) & 0xFF) == 0x80 && receiveBuffer.get(3) == 0) {
                    this.state = 0;
                    Message message = uiHandler.obtainMessage(EXTENDED_RESPONSE, 16, receiveBuffer.get(2), connection.getState());
                    message.sendToTarget();
                } else {
                    return;
                }
                break;
            }
            default:
                return;
        }
        // Only cases that break after a complete reply reach this line; cases that return skip it,
        // so their partial data survives.
        receiveBuffer.clear();
    }

    @Override
    public void handleMessage(Message msg) {
        Message message;
        switch (msg.what) {
            case 10:
            case 12: {
                message = uiHandler.obtainMessage(msg.what, msg.obj);
                message.sendToTarget();
                return;
            }
            case 1: {
                if (DEBUG) Log.d("PrinterHandler", "MESSAGE_STATE_CHANGE: " + msg.arg1);
                // A state change with arg1 2 is not forwarded to uiHandler. Instead, after
                // sleeping 100 ms on this handler's thread, it sends the identify request tagged
                // 13, which matches the case that parses the printer id.
                if (msg.arg1 == 2) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    this.connection.send(13, PrinterCommands.IDENTIFY_PRINTER);
                    return;
                }
                message = uiHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, connection.getState());
                message.sendToTarget();
                break;
            }
            case 2: {
                if (msg.arg1 > 0) {
                    // arg1 is the number of valid bytes, so only the first arg1 bytes of obj are
                    // logged, checked or dispatched.
                    byte[] receivedBytes = (byte[]) msg.obj;
                    if (DEBUG) {
                        String readMessage = new String(receivedBytes, 0, msg.arg1);
                        Log.d("PrinterHandler", "[" + msg.arg1 + "] MESSAGE_READ: " + ByteUtil.toHex(ByteUtil.copyOfRange(receivedBytes, 0, msg.arg1)) + "\nreadMessage: " + readMessage);
                    }
                    // A recognised header is stripped, so a chunk that holds only the 4-byte
                    // header dispatches nothing.
                    boolean hasHeader = parseHeader(receivedBytes, msg.arg1);
                    if (hasHeader) {
                        if (msg.arg1 > 4) {
                            dispatchMessage(ByteUtil.copyOfRange(receivedBytes, 4, msg.arg1));
                        }
                    } else {
                        dispatchMessage(ByteUtil.copyOfRange(receivedBytes, 0, msg.arg1));
                    }
                }
                break;
            }
            case 3:
                // This is reported only while state 12 is pending; in any other state the message
                // is dropped.
                if (state == 12) {
                    state = 0;
                    message = uiHandler.obtainMessage(3, 12, -1, connection.getState());
                    message.sendToTarget();
                }
                break;
            case 4: {
                String deviceName = msg.getData().getString("device_name");
                // The name is copied into a new bundle, and uiHandler.sendMessage delivers the
                // message to uiHandler with the connection state as obj.
                message = obtainMessage(4, connection.getState());
                Bundle bundle = new Bundle();
                bundle.putString("device_name", deviceName);
                message.setData(bundle);
                uiHandler.sendMessage(message);
                break;
            }
            case 5: {
                // This relays the toast the same way as the device name above.
                String toastText = msg.getData().getString("toast");
                message = obtainMessage(5, connection.getState());
                Bundle bundle = new Bundle();
                bundle.putString("toast", toastText);
                message.setData(bundle);
                uiHandler.sendMessage(message);
                break;
            }
            case 6: {
                if (DEBUG) Log.d("PrinterHandler", (String) msg.obj);
                break;
            }
            case 7:
                message = uiHandler.obtainMessage(msg.what, msg.obj);
                message.sendToTarget();
                break;
            default:
                break;
        }
    }
}
