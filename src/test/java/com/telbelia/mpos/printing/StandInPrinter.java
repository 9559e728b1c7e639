package com.telbelia.mpos.printing;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * A receipt printer at the far end of Robolectric's Bluetooth socket: it records every byte the app
 * writes and answers the ESC/POS queries a printer answers (GS I 67 model, GS I 66 maker, DLE EOT
 * status, GS ( E card reader sentinels) with the given model and maker names, and a card reader's
 * spool print commands (MPI frames) with success.
 */
public class StandInPrinter extends Thread {

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final InputStream fromApp;
    private final OutputStream toApp;
    private final String model;
    private final String maker;
    private int scanned;

    public StandInPrinter(BluetoothSocket socket, String model, String maker) {
        super("StandInPrinter");
        this.fromApp = shadowOf(socket).getOutputStreamSink();
        this.toApp = shadowOf(socket).getInputStreamFeeder();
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
            while ((n = fromApp.read(buffer)) >= 0) {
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
}
