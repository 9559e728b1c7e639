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
 * status) with the given model and maker names.
 */
class StandInPrinter extends Thread {

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final InputStream fromApp;
    private final OutputStream toApp;
    private final String model;
    private final String maker;
    private int scanned;

    StandInPrinter(BluetoothSocket socket, String model, String maker) {
        super("StandInPrinter");
        this.fromApp = shadowOf(socket).getOutputStreamSink();
        this.toApp = shadowOf(socket).getInputStreamFeeder();
        this.model = model;
        this.maker = maker;
        setDaemon(true);
    }

    synchronized byte[] received() {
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
                    if (a == 0x1D && b == 0x49 && c == 0x43) {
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
