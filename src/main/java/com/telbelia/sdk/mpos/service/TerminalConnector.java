/*
 * Holds one Bluetooth device and the RFCOMM socket created for it at construction, and leaves the
 * connect strategy to subclasses. Construction fails with ConnectException if the socket cannot be
 * created. close is idempotent: an AtomicBoolean lets only the first call close the socket. Before
 * Lollipop, that close also blocks the caller for 1.5 seconds.
 */
package com.telbelia.sdk.mpos.service;

import static com.telbelia.sdk.mpos.util.Log2.debug;
import static com.telbelia.sdk.mpos.util.Log2.verbose;
import static com.telbelia.sdk.mpos.util.CommonUtils.closeQuietly;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.SystemClock;

import com.telbelia.sdk.mpos.service.XPayGenericTransactionService.ConnectException;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class TerminalConnector implements Closeable {

    /**
     * Built from the runtime class, so each subclass logs under its own tag.
     */
    final String logTag = com.telbelia.sdk.mpos.util.Log2.tagOf(this.getClass());

    private final AtomicBoolean closed = new AtomicBoolean(false);

    final BluetoothDevice device;

    final BluetoothSocket socket;

    TerminalConnector(BluetoothDevice device, UUID uuid) throws ConnectException {
        this.device = device;

        try {
            this.socket = device.createRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            com.telbelia.sdk.mpos.util.Log2.error(logTag, "Socket Type: SPP create() failed for device '" + device + "'");
            throw new ConnectException(e);
        }
    }

    abstract void connect() throws ConnectException;

    private void closeSocket(BluetoothSocket socket) {
        if (socket == null) {
            return; // Nothing to do!
        }
        closeQuietly(socket);

        // Platforms before Lollipop wait a while after the socket has been closed
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            SystemClock.sleep(1500L);
        }
        verbose(logTag, "closing socket '" + socket + "' done");
    }

    public BluetoothSocket getSocket() {
        if (socket == null) {
            throw new IllegalStateException("mmSocket is null");
        }
        return socket;
    }

    /**
     * Below API 14 this always returns true, because isConnected() only exists from API 14.
     */
    boolean needsConnect() {
        // API14 has the isConnected method available
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || !socket.isConnected();
    }

    @Override
    public void close() throws IOException {
        // getAndSet checks and marks in one atomic step, so concurrent or repeated close calls
        // close the socket only once.
        if (closed.getAndSet(true)) {
            return;
        }
        debug(logTag, "TerminalConnector(@" + Integer.toHexString(System.identityHashCode(this)) + ") close(). Device '" +
                socket.getRemoteDevice() + "'");
        closeSocket(socket);
    }

}
