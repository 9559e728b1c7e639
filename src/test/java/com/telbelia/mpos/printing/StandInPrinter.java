package com.telbelia.mpos.printing;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * A receipt printer at the far end of Robolectric's Bluetooth socket: it records every byte the app
 * writes and answers the ESC/POS queries a printer answers (GS I 67 model, GS I 66 maker, DLE EOT
 * status, GS ( E card reader sentinels) with the given model and maker names, a card reader's
 * spool print commands (MPI frames) with success, and a Star printer's status (counting its ETB
 * marks) and firmware version requests.
 */
public class StandInPrinter extends Thread {

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final BluetoothSocket socket;
    private final PipedInputStream fromApp;
    private final PipedInputStream appInput;
    private final OutputStream toApp;
    private final String model;
    private final String maker;
    private int scanned;
    private int etbCount;
    private boolean linked;

    public StandInPrinter(BluetoothSocket socket, String model, String maker) {
        super("StandInPrinter");
        this.socket = socket;
        this.fromApp = shadowOf(socket).getOutputStreamSink();
        try {
            this.appInput = (PipedInputStream) socket.getInputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        this.toApp = new FilterOutputStream(shadowOf(socket).getInputStreamFeeder()) {
            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                forgetEndedReader();
                out.write(bytes, offset, length);
            }

            @Override
            public void write(int b) throws IOException {
                forgetEndedReader();
                out.write(b);
            }
        };
        this.model = model;
        this.maker = maker;
        setDaemon(true);
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = read(buffer)) >= 0) {
                byte[] all;
                synchronized (this) {
                    received.write(buffer, 0, n);
                    all = received.toByteArray();
                }
                for (; scanned + 2 < all.length; scanned++) {
                    byte a = all[scanned], b = all[scanned + 1], c = all[scanned + 2];
                    if ((a == 0x01 || a == 0x02) && b == 0x00 && scanned + 4 < all.length
                            && all[scanned + 3] == (byte) 0xD0 && all[scanned + 4] == 0x11) {
                        // a card reader's spool print command: answered with status word 90 00
                        int end = scanned + 3 + (c & 0xFF);
                        if (end >= all.length) {
                            break;
                        }
                        toApp.write(new byte[] { a, 0x00, 0x02, (byte) 0x90, 0x00, (byte) (a ^ 0x02 ^ 0x90) });
                        toApp.flush();
                        scanned = end;
                    } else if (a == 0x1D && b == 0x28 && c == 0x45) {
                        if (scanned + 6 >= all.length) {
                            break;
                        }
                        // card reader track sentinels: '7' 0x81 track start 0x1F end NUL
                        int track = all[scanned + 6];
                        toApp.write(new byte[] { '7', (byte) 0x81, (byte) ('0' + track),
                                (byte) (track == 1 ? '%' : ';'), 0x1F, '?', 0 });
                        toApp.flush();
                        scanned += 6;
                    } else if (a == 0x1D && b == 0x49 && c == 0x43) {
                        answer("_" + model + "\0");
                    } else if (a == 0x1D && b == 0x49 && c == 0x42) {
                        answer("_" + maker + "\0");
                    } else if (a == 0x10 && b == 0x04) {
                        toApp.write(0x12);
                        toApp.flush();
                    } else if (a == 0x1B && b == 0x06 && c == 0x01) {
                        // Star status request: a 9-byte automatic status, online, cover closed,
                        // paper present, with the ETB counter in byte 7
                        int e = etbCount;
                        toApp.write(new byte[] { 0x23, 0, 0, 0, 0, 0, 0, (byte) ((e & 1) << 1
                                | (e & 2) << 1 | (e & 4) << 1 | (e & 8) << 2 | (e & 16) << 2), 0 });
                        toApp.flush();
                        scanned += 2;
                    } else if (a == 0x1B && b == 0x23 && c == 0x2A) {
                        // Star firmware version request ESC # * LF NUL
                        answer("\u001b#*," + model + " Ver1.0\n\0");
                        scanned += 2;
                    } else if (a == 0x1B && b == 0x1E && c == 0x45) {
                        etbCount = 0; // Star ETB counter clear
                        scanned += 2;
                    } else if (a == 0x17) {
                        etbCount = (etbCount + 1) & 31; // Star ETB: all before it is printed
                    }
                }
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }

    private void answer(String reply) throws IOException {
        toApp.write(reply.getBytes("US-ASCII"));
        toApp.flush();
    }

    /**
     * Waits for the app's bytes by looking, as the Star library writes without flushing and a
     * waiting pipe read would sleep a second on each write. Ends when the app has closed the link.
     */
    private int read(byte[] buffer) throws IOException {
        while (fromApp.available() == 0) {
            linked |= socket.isConnected();
            if (linked && !socket.isConnected()) {
                return -1;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        return fromApp.read(buffer);
    }

    /**
     * Java's pipes behind the socket shadow refuse writes once the last thread that read the app's
     * side has ended; a real link doesn't, and the Star library reads it from several threads in
     * turn.
     */
    private void forgetEndedReader() {
        try {
            Field field = PipedInputStream.class.getDeclaredField("readSide");
            field.setAccessible(true);
            Thread thread = (Thread) field.get(appInput);
            if (thread != null && !thread.isAlive()) {
                field.set(appInput, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
