package com.pritavel.mpt5lib;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * A taxi meter at the far end of Robolectric's Bluetooth socket: it reports its state (free, hired,
 * or the cash-register state with the fare at the end of a ride) in a status frame every 200 ms,
 * keeps the memory blocks the app writes, answers each write with success (or failure, once told to
 * reject writes) and a print request
 * with the print-task-finished event.
 */
public class StandInMeter extends Thread {

    private static final byte SYNC = (byte) 0xA6;
    private final ByteArrayOutputStream printout = new ByteArrayOutputStream();
    private final InputStream fromApp;
    private final OutputStream toApp;
    private volatile int state = 2; // free
    private volatile int fareCents;
    private volatile boolean rejectWrites;

    public StandInMeter(BluetoothSocket socket) {
        super("StandInMeter");
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        setDaemon(true);
    }

    /** The driver starts a ride. */
    public void hire() {
        fareCents = 0;
        state = 10;
    }

    /** The driver ends the ride: the meter turns to its cash-register state with the fare. */
    public void endRide(int fare) {
        fareCents = fare;
        state = 11;
    }

    /** From now on the meter answers each memory write with a failure. */
    public void rejectWrites() {
        rejectWrites = true;
    }

    /** The bytes written to the memory of the external printout, in offset order. */
    public synchronized byte[] printout() {
        return printout.toByteArray();
    }

    @Override
    public void run() {
        Thread status = new Thread("StandInMeterStatus") {
            @Override
            public void run() {
                byte[] data = new byte[2 + 131];
                data[0] = 1;
                try {
                    while (true) {
                        data[2 + 10] = (byte) state; // read before the fare, which is set first
                        int fare = fareCents;
                        for (int i = 0; i < 4; i++) {
                            data[2 + 70 + i] = (byte) (fare >> (24 - 8 * i)); // fare in hundredths
                        }
                        send(8, data);
                        Thread.sleep(200);
                    }
                } catch (IOException | InterruptedException e) {
                    // the app closed the link
                }
            }
        };
        status.setDaemon(true);
        status.start();
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int n;
            while ((n = fromApp.read(buffer)) >= 0) {
                pending.write(buffer, 0, n);
                byte[] all = pending.toByteArray();
                int start = 0;
                while (start < all.length) {
                    if (all[start] != SYNC) {
                        start++;
                        continue;
                    }
                    if (start + 1 >= all.length || start + (all[start + 1] & 0xFF) > all.length) {
                        break;
                    }
                    int length = all[start + 1] & 0xFF;
                    onFrame(all, start, length);
                    start += length;
                }
                pending.reset();
                pending.write(all, start, all.length - start);
            }
        } catch (IOException e) {
            // the app closed the link
        }
        status.interrupt();
    }

    private void onFrame(byte[] frame, int start, int length) throws IOException {
        int command = frame[start + 3] & 0xFF;
        if (command == MessageDispatcher.CommandCode.WRITE_BMP_AND_UT_REQ.ordinal()) {
            // sub command, memory id, six zeros, offset, then the block
            synchronized (this) {
                printout.write(frame, start + 14, length - 16);
            }
            byte result = (byte) (rejectWrites ? 1 : 0);
            send(MessageDispatcher.CommandCode.WRITE_BMP_AND_UT_ANSWER.ordinal(), new byte[] { result, result });
        } else if (command == MessageDispatcher.CommandCode.PRINT_EXTERNAL_PRINT_MEMORY_REQ.ordinal()) {
            send(MessageDispatcher.CommandCode.OTHER_EVENT.ordinal(),
                    new byte[] { 0, (byte) MessageDispatcher.EventCode.PRINT_TASK_FINISHED.ordinal() });
        }
    }

    /** Frame: sync, total length, 6, command, data, CRC-16 (0x1021, from 0xFFFF) high, low. */
    private synchronized void send(int command, byte[] data) throws IOException {
        byte[] frame = new byte[data.length + 6];
        frame[0] = SYNC;
        frame[1] = (byte) frame.length;
        frame[2] = 6;
        frame[3] = (byte) command;
        System.arraycopy(data, 0, frame, 4, data.length);
        int crc = 0xFFFF;
        for (int i = 0; i < frame.length - 2; i++) {
            crc ^= (frame[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        toApp.write(frame);
        toApp.flush();
    }
}
