package com.pritavel.mpt5lib;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class StatusReader {
    public class StatusData {
        public int modeA;
        public int modeB;
        public int modeC;
        public int modeD;
        public int modeE;
        public int modeF;
        public boolean meterFlag;
        public int ready;
        public double amount;
        public double secondAmount;
        public ParameterOfDrive.TaxiState taxiState;
        public String plate;
        public byte checksum;
        public String cardNumber;
        public double rateValue;
        public int meterCount;
        public double tip;
        public String driverCode;
        public String serialNo;
        public double totalAmount;
        public String licenseNumber;
        public int version;
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    Object lock = new Object();
    protected StatusData latestState = new StatusData();
    StatusListener listener = null;
    MPT5 mpt5;
    /**
     * Every frame is 131 bytes, and byte 10 holds the state code.
     */
    int frameSize = 131;
    int modeDOffset = 10;
    final int retryCount;

    public StatusReader(MPT5 controller) {
        this.retryCount = 3;
        this.mpt5 = controller;
    }

    /**
     * Posts a zeroed frame with state code 3, which parseStatusFrame reads as OFF.
     */
    void sendCommand(Handler queue, int destination) {
        byte[] command = new byte[frameSize];
        command[modeDOffset] = 3;
        Message msg = new Message();
        msg.what = destination;
        msg.obj = command;
        queue.sendMessage(msg);
    }

    /**
     * ack_queue must hold at least index + 131 entries, or get throws IndexOutOfBoundsException.
     */
    void sendFrameFromList(Handler queue, int destination, ArrayList<Byte> ack_queue, int index) {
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
     * message needs 131 bytes; the serial number ends at byte 130. Money fields are in hundredths,
     * so 1550 gives 15.50. A new StatusData is built on every call, so a listener never sees it
     * changed later. latestState is swapped under the lock, and the listener is called outside it.
     */
    void parseStatusFrame(byte[] message) {
        StatusData data = new StatusData();
        data.modeA = message[0] & 0xFF;
        data.modeB = message[1] & 0xFF;
        data.modeC = message[2] & 0xFF;
        data.modeD = message[3] & 0xFF;
        data.modeE = message[4] & 0xFF;
        data.modeF = message[5] & 0xFF;
        data.ready = CodecUtils.readBytesAsInt(message, 6, 4);
        // Map the device state byte to the taxi state
        ParameterOfDrive.TaxiState taxstate;
        // meterFlag is set only for codes 10 and 20; other codes leave it false.
        switch (message[modeDOffset] & 0xFF) {
            case 2:
                taxstate = ParameterOfDrive.TaxiState.FREE;
                break;
            case 3:
                taxstate = ParameterOfDrive.TaxiState.OFF;
                break;
            case 10:
                data.meterFlag = false;
                taxstate = ParameterOfDrive.TaxiState.HIRED;
                break;
            case 11:
            case 12:
                taxstate = ParameterOfDrive.TaxiState.KASA;
                break;
            case 20:
                data.meterFlag = true;
                taxstate = ParameterOfDrive.TaxiState.HIRED;
                break;
            case 21:
            case 22:
                taxstate = ParameterOfDrive.TaxiState.KASA;
                break;
            default:
                taxstate = ParameterOfDrive.TaxiState.UNKNOWN;
                break;
        }
        data.taxiState = taxstate;
        data.amount = CodecUtils.readBytesAsInt(message, 66, 4) / 100.0d;
        data.secondAmount = CodecUtils.readBytesAsInt(message, 70, 4) / 100.0d;
        data.plate = CodecUtils.decodeText(message, 74, 11);
        data.rateValue = CodecUtils.readBytesAsInt(message, 85, 4) / 100.0d;
        data.cardNumber = CodecUtils.decodeText(message, 89, 11);
        data.meterCount = CodecUtils.readBytesAsInt(message, 54, 1);
        data.licenseNumber = CodecUtils.decodeText(message, 55, 11);
        data.tip = CodecUtils.readBytesAsInt(message, 100, 4) / 100.0d;
        data.driverCode = CodecUtils.decodeText(message, 104, 11);
        data.totalAmount = CodecUtils.readBytesAsInt(message, 115, 4) / 100.0d;
        data.checksum = message[119];
        data.serialNo = CodecUtils.decodeText(message, 120, 11);
        synchronized (this.lock) {
            this.latestState = data;
        }
        if (this.listener != null) {
            this.listener.onStatus(data);
        }
    }

    /**
     * Acts only when arg is 8 and the byte before location is 1. It then forwards the 131 bytes
     * after location with what = 1. location must be at least 1.
     */
    boolean checkAck(ArrayList<Byte> queue, int arg, int msgType, byte desid, int location, Handler handler) {
        if (arg != 8) {
            return false;
        }
        if (queue.get(location - 1).byteValue() != 1) {
            return false;
        }
        sendFrameFromList(handler, 1, queue, location + 1);
        return true;
    }
}
