/*
 * Decodes 131-byte status frames into StatusData, keeps the newest one and passes it to an
 * optional listener. It also builds outgoing 131-byte frames and posts them to an Android Handler.
 * Byte 10 carries the command code in outgoing frames and the taxi state code in incoming ones.
 * checkAck decides whether a queued reply is forwarded as a frame.
 */
package com.pritavel.mpt5lib;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class StatusReader {
    public class StatusData {
        public int day;
        public int month;
        public int year;
        public int hour;
        public int minute;
        public int second;
        public boolean fixedPrice;
        public int serialNumber;
        public double initialCharge;
        public double fare;
        public ParameterOfDrive.TaxiState taxiState;
        public String fareName;
        public byte discountPercentInPercent;
        public String supplementName;
        public double supplement;
        public int currentTariff;
        public double discountAbsolute;
        public String discountAbsoluteName;
        public String discountPercentName;
        public double discountPercent;
        public String currentTariffName;
        public int version;
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    Object lock = new Object();
    /**
     * parseStatusFrame replaces this object under lock and does not change it afterwards, so a
     * reader holding an earlier one keeps a complete frame.
     */
    protected StatusData latestState = new StatusData();
    StatusListener listener = null;
    MPT5 mpt5;
    int frameSize = 131;
    int stateCodeOffset = 10;
    final int retryCount;

    public StatusReader(MPT5 controller) {
        this.retryCount = 3;
        this.mpt5 = controller;
    }

    void sendCommand(Handler queue, int destination) {
        // A zeroed frame with code 3 at byte 10, posted with what set to destination.
        byte[] command = new byte[frameSize];
        command[stateCodeOffset] = 3;
        Message msg = new Message();
        msg.what = destination;
        msg.obj = command;
        queue.sendMessage(msg);
    }

    void sendFrameFromList(Handler queue, int destination, ArrayList<Byte> ack_queue, int index) {
        // Copies 131 entries starting at index, so ack_queue must hold at least index + 131
        // entries or get throws.
        byte[] messageCopy = new byte[frameSize];
        for (int i = 0; i < frameSize; i++) {
            messageCopy[i] = ack_queue.get(index + i).byteValue();
        }
        Message msg = new Message();
        msg.what = destination;
        msg.obj = messageCopy;
        queue.sendMessage(msg);
    }

    /**
     * message needs 131 bytes; the last text ends at byte 130. Money fields are in hundredths,
     * so 1550 gives 15.50. A new StatusData is built on every call, so a listener never sees it
     * changed later. latestState is swapped under the lock, and the listener is called outside it.
     */
    void parseStatusFrame(byte[] message) {
        StatusData data = new StatusData();
        // Date and time bytes are read unsigned, 0 to 255; the year keeps its raw byte value.
        data.day = message[0] & 0xFF;
        data.month = message[1] & 0xFF;
        data.year = message[2] & 0xFF;
        data.hour = message[3] & 0xFF;
        data.minute = message[4] & 0xFF;
        data.second = message[5] & 0xFF;
        data.serialNumber = CodecUtils.readBytesAsInt(message, 6, 4);
        // Map the device state byte to the taxi state
        ParameterOfDrive.TaxiState taxstate;
        // fixedPrice is set only for codes 10 and 20; other codes leave it false.
        switch (message[stateCodeOffset] & 0xFF) {
            case 2:
                taxstate = ParameterOfDrive.TaxiState.FREE;
                break;
            case 3:
                taxstate = ParameterOfDrive.TaxiState.OFF;
                break;
            case 10:
                data.fixedPrice = false;
                taxstate = ParameterOfDrive.TaxiState.HIRED;
                break;
            // Codes 11 and 12, like 21 and 22, all map to KASA; only 10 and 20 map to HIRED.
            case 11:
            case 12:
                taxstate = ParameterOfDrive.TaxiState.KASA;
                break;
            case 20:
                data.fixedPrice = true;
                taxstate = ParameterOfDrive.TaxiState.HIRED;
                break;
            case 21:
            case 22:
                taxstate = ParameterOfDrive.TaxiState.KASA;
                break;
            // Any other code, including 0, gives UNKNOWN instead of failing.
            default:
                taxstate = ParameterOfDrive.TaxiState.UNKNOWN;
                break;
        }
        data.taxiState = taxstate;
        data.initialCharge = CodecUtils.readBytesAsInt(message, 66, 4) / 100.0d;
        data.fare = CodecUtils.readBytesAsInt(message, 70, 4) / 100.0d;
        data.fareName = CodecUtils.decodeText(message, 74, 11);
        data.supplement = CodecUtils.readBytesAsInt(message, 85, 4) / 100.0d;
        data.supplementName = CodecUtils.decodeText(message, 89, 11);
        // The tariff number is one byte at 54, and its name takes the 11 bytes after it, just
        // ahead of the initial charge at 66.
        data.currentTariff = CodecUtils.readBytesAsInt(message, 54, 1);
        data.currentTariffName = CodecUtils.decodeText(message, 55, 11);
        data.discountAbsolute = CodecUtils.readBytesAsInt(message, 100, 4) / 100.0d;
        data.discountAbsoluteName = CodecUtils.decodeText(message, 104, 11);
        data.discountPercent = CodecUtils.readBytesAsInt(message, 115, 4) / 100.0d;
        // Raw signed byte, unlike the scaled discountPercent read just before it.
        data.discountPercentInPercent = message[119];
        data.discountPercentName = CodecUtils.decodeText(message, 120, 11);
        synchronized (this.lock) {
            this.latestState = data;
        }
        if (this.listener != null) {
            this.listener.onStatus(data);
        }
    }

    boolean checkAck(ArrayList<Byte> queue, int arg, int msgType, byte desid, int location, Handler handler) {
        // Only arg 8 is handled; any other value returns false and sends nothing.
        if (arg != 8) {
            return false;
        }
        // The entry just before location must be 1, and then the frame starting one past location
        // goes to destination 1. Example: location 5 checks entry 4 and forwards entries 6 to 136,
        // while location 0 makes get(-1) throw.
        if (queue.get(location - 1).byteValue() != 1) {
            return false;
        }
        sendFrameFromList(handler, 1, queue, location + 1);
        return true;
    }
}
