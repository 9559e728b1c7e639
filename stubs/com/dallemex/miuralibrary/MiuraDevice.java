// Stand-in for the card reader vendor library (not served by a registry): the Bluetooth link to the device. Replies read from it go to ResponseDispatcher; connection
// changes go to the listener given to MiuraConnector and to the dispatcher's listener, on the main thread.
package com.dallemex.miuralibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

public class MiuraDevice {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static MiuraDevice instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothSocket socket;
    private int status;
    private boolean enabled = true;

    public static synchronized MiuraDevice getInstance() {
        if (instance == null) {
            instance = new MiuraDevice();
        }
        return instance;
    }

    // Whether the link may be used for commands of other parts than the printer.
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // 0 not connected, 1 connecting, 2 connected.
    public synchronized int getStatus() {
        return status;
    }

    public synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        status = 0;
        CommandSender.getInstance().setOutput(null);
        ResponseDispatcher.getInstance().clear();
    }

    synchronized void open(final String address, final MiuraListener listener) {
        if (status != 0) {
            return;
        }
        status = 1;
        new Thread("MiuraDevice") {
            @Override
            public void run() {
                BluetoothSocket s = null;
                try {
                    s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                            .createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                    InputStream in = s.getInputStream();
                    synchronized (MiuraDevice.this) {
                        socket = s;
                        status = 2;
                        CommandSender.getInstance().setOutput(s.getOutputStream());
                    }
                    announce(listener, true);
                    byte[] buffer = new byte[1024];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        if (n > 0) {
                            ResponseDispatcher.getInstance().dispatch(Arrays.copyOf(buffer, n));
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    // the link failed or was closed
                }
                boolean current;
                synchronized (MiuraDevice.this) {
                    current = socket == s;
                    if (current || socket == null) {
                        status = 0;
                    }
                }
                if (current) {
                    disconnect();
                }
                announce(listener, false);
            }
        }.start();
    }

    private void announce(final MiuraListener listener, final boolean connected) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MiuraListener shared = ResponseDispatcher.getInstance().getListener();
                for (MiuraListener l : new MiuraListener[] { listener, shared }) {
                    if (l != null) {
                        l.onStateChanged(connected);
                        if (!connected) {
                            l.onDisconnected();
                        }
                    }
                }
            }
        });
    }
}
