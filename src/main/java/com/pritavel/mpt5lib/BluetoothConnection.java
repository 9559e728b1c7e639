/*
 * Opens a serial-style Bluetooth RFCOMM link to a bonded device chosen by name, passes incoming
 * bytes to a listener and sends bytes that callers queue. The constructor runs connectByName,
 * which picks a bonded device and builds a socket for a fixed service UUID. It then calls
 * connectSocket, which connects that socket while holding connectGate. The socket, the last good
 * address, the rotating device index and the reconnect flag are static, so every instance shares
 * one link and one retry position. After connecting, callers poll readInto with the stream from
 * openStream and call flushWrites to send what enqueueWrite buffered.
 */
package com.pritavel.mpt5lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BluetoothConnection extends StreamSource {
    /**
     * Set on each bonded device whose name matches; whichever is set when the scan stops is the
     * one connected.
     */
    BluetoothDevice device;
    BluetoothAdapter adapter;
    MPT5.DataListener protocol;
    /**
     * Outgoing bytes waiting for flushWrites; enqueueWrite and flushWrites both hold its monitor
     * while touching it.
     */
    ArrayList<Byte> writeQueue;
    /**
     * One 1024-byte array reused by every readInto call, so onData has to take what it needs
     * before the next read overwrites it.
     */
    byte[] readBuffer;
    /**
     * Static, so a new connection replaces the socket for all instances, and close acts on
     * whichever socket was set last.
     */
    private static BluetoothSocket socket;
    private static LockedOperation connectGate = new LockedOperation() {
        @Override
        boolean runStage4() {
            return false;
        }

        @Override
        boolean runStage3() {
            return false;
        }

        @Override
        boolean runStage2() {
            return false;
        }

        @Override
        void runStage1() {
        }
    };
    private static LockedOperation flagGate = new LockedOperation() {
        @Override
        boolean runStage4() {
            return false;
        }

        @Override
        boolean runStage3() {
            return false;
        }

        @Override
        boolean runStage2() {
            return false;
        }

        @Override
        void runStage1() {
        }
    };
    private static boolean reconnectRequested = false;
    static String lastAddress = null;
    /**
     * Position in the bonded set of the device tried last when no address is remembered; -1 means
     * the scan starts from the first match.
     */
    static int lastDeviceIndex = -1;

    /**
     * Connecting happens inside the constructor, so a returned instance already has a connected
     * socket, and any failure reaches the caller.
     */
    BluetoothConnection(String devicename, MPT5.DataListener listener) throws Exception {
        this.writeQueue = new ArrayList();
        this.readBuffer = new byte[1024];
        this.protocol = listener;
        try {
            this.connectByName(devicename);
            return;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Spins until the gate is acquired. The static socket is replaced by s even when connect
     * fails. On failure the socket is closed and the IOException is rethrown.
     */
    private void connectSocket(BluetoothSocket s) throws Exception {
        boolean connected = false;
        IOException exception = null;
        while (!this.connectGate.tryAcquire()) {
        }
        try {
            socket = s;
            try {
                socket.connect();
                connected = true;
            } catch (IOException ex) {
                if (ex.getMessage().contains("JSR82")) {
                    requestReconnect();
                }
                close();
                exception = ex;
            }
        } finally {
            connectGate.lock.unlock();
        }
        // On failure lastAddress is cleared, so the next connectByName moves on to the next bonded
        // device with the same name instead of retrying the same address.
        if (!connected) {
            lastAddress = null;
            throw exception;
        } else {
            // Remembering the address makes the next connectByName pick this device again.
            lastAddress = device.getAddress();
        }
    }

    private void connectByName(String DeviceName) throws Exception {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        if (this.adapter == null) {
            throw new Exception();
        }
        if (!this.adapter.isEnabled()) {
            throw new Exception();
        } else {
            Set<BluetoothDevice> pairedDevices = this.adapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                // Without a remembered address, try the next paired device with this name after the last one used
                int index = 0;
                // Example with bonded devices A, B and C, where A and C carry the name, no
                // remembered address and index -1: the first call stops at A and stores 0. The
                // next call stops at C, the last position, so the index resets to -1 and the
                // following call starts at A again. If the loop ends without a break, for instance
                // because the remembered address is no longer bonded, device is the last name
                // match.
                for (BluetoothDevice dev : pairedDevices) {
                    if (dev.getName().compareTo(DeviceName) == 0) {
                        this.device = dev;
                        if (lastAddress == null) {
                            if (index > this.lastDeviceIndex) {
                                if (index == pairedDevices.size() - 1) {
                                    lastDeviceIndex = -1;
                                    break;
                                }
                                this.lastDeviceIndex = index;
                                break;
                            }
                        } else if (dev.getAddress().compareTo(lastAddress) == 0) {
                            break;
                        }
                    }
                    index++;
                }
                // Keeps the stored index in range when fewer devices are bonded now than when it
                // was stored.
                if (this.lastDeviceIndex >= pairedDevices.size()) {
                    this.lastDeviceIndex = -1;
                }
            }
            if (this.device == null) {
                throw new Exception();
            } else {
                BluetoothSocket tempSocket = null;
                try {
                    tempSocket = this.device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                } catch (IOException ex) {
                    throw ex;
                }
                this.connectSocket(tempSocket);
            }
        }
    }

    public static void requestReconnect() {
        // Busy-waits until the gate is acquired. The same pattern is used in isReconnectRequested and
        // clearReconnectRequest.
        while (!flagGate.tryAcquire()) {
        }
        try {
            reconnectRequested = true;
        } finally {
            flagGate.lock.unlock();
        }
    }

    /**
     * Reads the shared flag under flagGate without clearing it; only clearReconnectRequest sets it
     * back to false.
     */
    public static boolean isReconnectRequested() {
        while (!flagGate.tryAcquire()) {
        }
        boolean requested;
        try {
            requested = reconnectRequested;
        } finally {
            flagGate.lock.unlock();
        }
        return requested;
    }

    public static void clearReconnectRequest() {
        while (!flagGate.tryAcquire()) {
        }
        try {
            reconnectRequested = false;
        } finally {
            flagGate.lock.unlock();
        }
    }

    /**
     * Reads only when the stream reports data, at most 1024 bytes. An IOException raises the
     * reconnect request and returns 0. onData runs only for a positive count.
     */
    public int readInto(InputStream stream) {
        int bytesRead = 0;
        try {
            if (stream.available() > 0) {
                // A read can return fewer bytes than are available; at end of stream it returns
                // -1, which skips onData and is returned to the caller.
                bytesRead = stream.read(this.readBuffer);
            }
        } catch (IOException ex) {
            requestReconnect();
            return 0;
        }
        if (bytesRead > 0) {
            this.protocol.onData(this.readBuffer, bytesRead);
        }
        return bytesRead;
    }

    public void enqueueWrite(byte[] buffer) {
        // Holding the queue's monitor for the whole loop keeps one call's bytes together, so
        // flushWrites never sends part of a buffer.
        synchronized (this.writeQueue) {
            for (int i = 0; i < buffer.length; i++) {
                this.writeQueue.add(Byte.valueOf(buffer[i]));
            }
        }
    }

    @Override
    boolean close() {
        // With no socket there is nothing to close, and true is returned.
        if (socket == null) {
            return true;
        }
        try {
            // Each stream is closed in its own try, so a failure on one still lets the others
            // close; errors are ignored.
            socket.getInputStream().close();
        } catch (Exception e) {
        }
        try {
            socket.getOutputStream().close();
        } catch (Exception e) {
        }
        boolean closed = false;
        try {
            socket.close();
            // The result is true only when the socket no longer reports a connection; an exception
            // from close gives false.
            closed = !socket.isConnected();
        } catch (Exception e) {
        }
        return closed;
    }

    @Override
    InputStream openStream() throws Exception {
        // Fails until a connection has set the static socket.
        if (socket == null) {
            throw new Exception();
        }
        return socket.getInputStream();
    }

    void flushWrites() {
        synchronized (this.writeQueue) {
            try {
                if (this.writeQueue.size() > 0) {
                    byte[] queue = new byte[this.writeQueue.size()];
                    for (int i = 0; i < this.writeQueue.size(); i++) {
                        queue[i] = this.writeQueue.get(i);
                    }
                    // All queued bytes go out in one write, and the queue is cleared only after it
                    // returns, so an IOException leaves every byte queued for the next call.
                    socket.getOutputStream().write(queue, 0, queue.length);
                    this.writeQueue.clear();
                }
            } catch (IOException e) {
            }
        }
    }
}
