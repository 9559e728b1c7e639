// Stand-in for the printer vendor's Bluetooth link (the vendor library is not served by a registry):
// an SPP socket to the printer, a reader thread that hands each reply to PrinterHandler, and the
// request bytes for each state the handler waits in.
package com.bixolon.printer.handler;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bixolon.printer.util.CommandConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class PrinterConnection {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final PrinterHandler handler;
    private String address;
    private BluetoothSocket socket;
    private OutputStream out;
    private int charset = 47;
    private int modelCode;
    private int status;
    private int mode;
    private int attempt;

    public PrinterConnection(Context context, Handler replyHandler, Looper looper) {
        handler = looper == null
                ? new PrinterHandler(this, context, replyHandler)
                : new PrinterHandler(this, context, replyHandler, looper);
    }

    public Object getConnectionId() {
        return address;
    }

    public synchronized void connect(final String address) {
        close();
        final int mine = ++attempt;
        this.address = address;
        handler.resetState();
        handler.obtainMessage(1, 1, -1).sendToTarget();
        new Thread("PrinterConnection") {
            @Override
            public void run() {
                BluetoothSocket s = null;
                try {
                    s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                            .createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                    InputStream in = s.getInputStream();
                    synchronized (PrinterConnection.this) {
                        socket = s;
                        out = s.getOutputStream();
                    }
                    handler.obtainMessage(1, 2, -1).sendToTarget();
                    byte[] buffer = new byte[1024];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        if (n > 0) {
                            handler.obtainMessage(2, n, -1, Arrays.copyOf(buffer, n)).sendToTarget();
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    handler.obtainMessage(5, e.toString()).sendToTarget();
                }
                // Only the latest attempt reports the link as gone; an older one was replaced.
                boolean current;
                synchronized (PrinterConnection.this) {
                    current = attempt == mine;
                    if (current) {
                        close();
                    }
                }
                if (current) {
                    handler.obtainMessage(1, 0, -1).sendToTarget();
                }
            }
        }.start();
    }

    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
    }

    // Waits in state and sends the request whose reply that state reads.
    public void setState(int state, int arg) {
        handler.setState(state);
        switch (state) {
            case 3:
                write(CommandConstants.STATUS_OFFLINE, false);
                break;
            case 4:
                write(CommandConstants.STATUS_PAPER, false);
                break;
            default:
                break;
        }
    }

    public void sendCommand(int state, byte[] command) {
        handler.setState(state);
        write(command, false);
    }

    /**
     * With getResponse the maker query follows the data, so its answer tells that the printer has
     * worked through everything sent before it.
     */
    public synchronized void write(byte[] data, boolean getResponse) {
        if (out == null) {
            return;
        }
        try {
            out.write(data);
            if (getResponse) {
                handler.setState(1);
                out.write(CommandConstants.MAKER_CMD);
            }
            out.flush();
        } catch (IOException e) {
            handler.obtainMessage(5, e.toString()).sendToTarget();
        }
    }

    public boolean isConnected() {
        return out != null;
    }

    public int getCharset() {
        return charset;
    }

    public void setCharset(int charset) {
        this.charset = charset;
    }

    public int getModelCode() {
        return modelCode;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getSettingX() {
        return status;
    }

    public int getSettingY() {
        return mode;
    }

    /**
     * The model answer is '_' name NUL; the app drives the SPP-R mobile printers.
     */
    public boolean matchModel(String model) {
        String name = model.replace("_", "").replace("\0", "").trim();
        return name.startsWith("SPP-R");
    }

    public void reconnect() {
        String target = address;
        close();
        if (target != null) {
            connect(target);
        }
    }
}
