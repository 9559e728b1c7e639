/*
 * Opens a Bluetooth RFCOMM link to one device and relays bytes both ways through the Handler given
 * to the constructor. connect() cancels any pending attempt and any live link, then starts a
 * connect thread that creates the socket, blocks on connect(), and on success calls connected(),
 * which starts a reader thread and posts the device name. The reader thread posts each received
 * chunk to the handler until the stream ends or fails, while write() sends on the caller's thread
 * and splits large payloads on some platform versions and models. Every change shown here to the
 * connectThread and connectedThread fields is made while holding this service's monitor.
 */
package com.zebra.zq110.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zebra.zq110.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

public final class BluetoothService extends ConnectionBase {
    private static final String tag = "BluetoothService";

    /**
     * Serial Port Profile UUID, looked up on the remote device when a secure socket is created.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9B34fb");

    /**
     * Fetched once per service, and here used only to cancel discovery before connecting.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    BluetoothService(final Handler handler) {
        super(handler);
    }

    /**
     * Cancelling the old connect thread closes its socket so its blocked connect() fails, and
     * cancelling the connected thread closes the socket its reader is blocked on; only then does
     * the new attempt start. The state is set to 1 after the thread has already started.
     */
    synchronized void connect(final BluetoothDevice device, final boolean secure) {
        if (DEBUG) {
            Log.d(tag, "connect to: " + device);
        }

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectThread = new BluetoothConnectThread(device, secure);
        connectThread.start();

        setState(1);
    }

    /**
     * Called by the connect thread after socket.connect() succeeds; that thread has already set
     * connectThread to null, so the cancel below is skipped and cannot close the socket being
     * handed over. The handler then gets message 4 with the device name under "device_name", and
     * the state moves to 2.
     */
    synchronized void connected(final BluetoothSocket socket,
                                final BluetoothDevice device,
                                final String socketType) {

        if (DEBUG) {
            Log.d(tag, "connected, Socket Type: " + socketType);
        }

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectedThread = new BluetoothConnectedThread(socket, socketType);
        connectedThread.start();

        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);

        setState(2);
    }

    /**
     * Its socket is created in the constructor on the calling thread, so a creation failure is
     * already known when run() starts and shows up as a null socket.
     */
    private class BluetoothConnectThread extends ConnectionBase.ConnectThread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;
        private String socketType;

        BluetoothConnectThread(final BluetoothDevice device, final boolean secure) {
            this.device = device;

            BluetoothSocket tmp = null;
            socketType = secure ? "Secure" : "Insecure";

            try {
                if (secure) {
                    // The secure path finds the RFCOMM channel by looking up sppUuid on the remote
                    // device.
                    tmp = device.createRfcommSocketToServiceRecord(sppUuid);
                } else {
                    // Insecure RFCOMM socket on channel 1, created through reflection
                    try {
                        // createInsecureRfcommSocket is a hidden BluetoothDevice method, so it is
                        // reached through reflection. It opens RFCOMM channel 1 directly instead
                        // of looking up the UUID. On any reflection failure, tmp stays null and
                        // run() reports the connection as failed.
                        tmp = (BluetoothSocket) this.device.getClass()
                                .getMethod("createInsecureRfcommSocket", new Class[] { int.class })
                                .invoke(this.device, 1);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        Log.e(tag, "Class.getMethod() " + e);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                        Log.e(tag, "Class.getMethod() " + e);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        Log.e(tag, "Method.invoke(): " + e);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        Log.e(tag, "Method.invoke(): " + e);
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        Log.e(tag, "Method.invoke(): " + e);
                    }
                }
            } catch (IOException e) {
                // Only the secure path can reach this catch, because exceptions thrown inside the
                // reflected method arrive wrapped in InvocationTargetException, which is caught
                // above.
                Log.e(tag, "Socket Type: " + socketType + " create() failed", e);
            }
            
            // Assigned once, and null when either creation path failed.
            this.socket = tmp;
        }

        /**
         * Closing the socket from another thread makes a blocked connect() in run() throw, so
         * run() takes its failure branch and calls connectionFailed().
         */
        @Override
        void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.e(tag, "close() of connect " + socketType + "socket failed", e);
            }
        }

        @Override
        public void run() {
            if (DEBUG) {
                Log.i(tag, "BEGIN mConnectThread SocketType: " + socketType);
            }

            setName("ConnectThread" + socketType);
            // A running device scan slows a connect() attempt, so discovery is stopped first.
            adapter.cancelDiscovery();

            // A socket that could not be created fails like a connection that could not be made.
            if (socket == null) {
                connectionFailed();
                return;
            }

            try {
                socket.connect();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException e2) {
                    Log.e(tag, "unable to close() " + socketType + " socket during connection failure", e2);
                }
                connectionFailed();
                return;
            }

            // Must be cleared before connected() runs, since connected() cancels any non-null
            // connectThread and that would close the socket that has just connected.
            synchronized (BluetoothService.this) {
                connectThread = null;
            }

            connected(socket, device, socketType);
        }
    }

    /**
     * run() reads on this thread, while write() runs on whatever thread calls it, so sending and
     * receiving can overlap on one socket.
     */
    private class BluetoothConnectedThread extends ConnectionBase.ConnectedThread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        /**
         * If getting the streams fails, both fields stay null for the life of the thread.
         */
        BluetoothConnectedThread(final BluetoothSocket socket, final String socketType) {
            if (DEBUG) {
                Log.d(tag, "create ConnectedThread: " + socketType);
            }

            this.socket = socket;

            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(tag, "temp sockets not created", e);
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        @Override
        void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(tag, "close() of connect socket failed", e);
            }
        }

        /**
         * After the whole array is written, message 3 is posted with that same array as obj; if
         * any write throws, nothing is posted and the failure is only logged.
         */
        @Override
        void write(final byte[] data) {
            try {
                // On some devices large payloads are sent in 1024-byte chunks with a pause between them
                if (data.length > 1024 &&
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                                || Build.MODEL.startsWith("LG-F200")
                                || Build.MODEL.startsWith("LG-F100")) &&
                                !Build.MODEL.startsWith("SHW-M100")) {
                                
                    // Chunking applies to payloads over 1024 bytes on platforms below HONEYCOMB or
                    // at least JELLY_BEAN_MR1, or on two listed model prefixes, but never on the
                    // excluded model prefix; s is the pause in milliseconds after each chunk,
                    // raised to 150 for two other model prefixes.
                    int s = 100;
                    
                    if (Build.MODEL.startsWith("Nexus 7") || Build.MODEL.startsWith("Nexus 5")) {
                        s = 150;
                    }
                                        
                    // Example: 2500 bytes go out as chunks at offsets 0, 1024 and 2048 with
                    // lengths 1024, 1024 and 452, each followed by a pause, adding about 300 ms
                    // when s is 100.
                    for (int offset = 0; offset < data.length; offset = offset + 1024) {
                        outputStream.write(data, offset, (offset + 1024 > data.length) ? (data.length - offset) : 1024);
                        try {
                            Thread.sleep(s);
                        } catch (InterruptedException e) {
                            // An interrupted pause is only logged, and sending continues with the
                            // next chunk.
                            e.printStackTrace();
                        }
                    }
                } else {
                    outputStream.write(data);
                }

                handler.obtainMessage(3, -1, -1, data).sendToTarget();
            } catch (IOException e) {
                Log.e(tag, "Exception during write", e);
            }
        }

        /**
         * A read that returns -1 or throws, including the IOException caused by cancel(), ends the
         * loop through connectionLost().
         */
        @Override
        public void run() {
            if (DEBUG) {
                Log.i(tag, "BEGIN mConnectedThread");
            }

            // Reused for every read, so each chunk is copied out before it is posted.
            byte[] buffer = new byte[1024];
            int bytesRead;

            while (true) {
                try {
                    bytesRead = inputStream.read(buffer);

                    if (bytesRead < 0) {
                        connectionLost();
                        break;
                    }

                    if (DEBUG) {
                        Log.d(tag, "[" + bytesRead + "] read(" + ByteUtil.toHexString(ByteUtil.subArray(buffer, 0, bytesRead)) + ")");
                    }

                    // Message 2 carries the count in arg1 and a copy of just the bytes read, so a
                    // 37-byte read posts a 37-byte array even though the buffer holds 1024.
                    handler.obtainMessage(2, bytesRead, -1, ByteUtil.subArray(buffer, 0, bytesRead))
                            .sendToTarget();
                } catch (IOException e) {
                    if (DEBUG) {
                        Log.w(tag, "disconnected", e);
                    }

                    connectionLost();
                    break;
                }
            }
        }
    }
}
