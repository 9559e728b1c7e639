/*
 * Connects a Bluetooth RFCOMM socket created by TerminalConnector, limiting the blocking connect
 * to a 15-second wait on a private single-thread executor. connect first cancels any Bluetooth
 * discovery, then runs socket.connect() on the executor and waits on its Future. Each failure is
 * rethrown as a ConnectException wrapping an IOException, and the socket is closed first on
 * interrupt, error and timeout. The executor is handed to shutdownPool on every path through
 * connect and again in close, so each instance is built for one connect attempt.
 */
package com.telbelia.sdk.mpos.service;

import static com.telbelia.sdk.mpos.util.Log2.debug;
import static com.telbelia.sdk.mpos.util.CommonUtils.closeQuietly;
import static com.telbelia.sdk.mpos.util.CommonUtils.shutdownPool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.telbelia.sdk.mpos.service.XPayGenericTransactionService.ConnectException;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class SppConnector extends TerminalConnector {

    /**
     * Runs only the blocking socket.connect(), so the calling thread can stop waiting after the
     * timeout.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public SppConnector(BluetoothDevice device, UUID uuid) throws ConnectException {
        super(device, uuid);
    }

    @Override
    public void connect() throws ConnectException {

        debug(logTag, "TerminalConnector tries to connect to terminal '" + device + "', SocketType: SPP");

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new ConnectException(new IOException("Default BT adapter is null"));
        }
        // Discovery is cancelled before connecting because an active Bluetooth discovery slows
        // connection attempts.
        adapter.cancelDiscovery();

        // Below API 14 needsConnect is always true, so connect is always attempted there.
        if (needsConnect()) {

            debug(logTag, "TerminalConnector is trying to connect to " + device.getAddress() + " using socket " + socket);

            try {
                Future<Boolean> future = executor.submit(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws IOException {
                        // This is a blocking call and will only return on a
                        // successful connection or an exception
                        socket.connect();
                        return true;
                    }
                });
                // Waits at most 15 seconds. On expiry the TimeoutException is caught below, and
                // closing the socket there aborts the connect still blocked on the worker thread.
                future.get(15, TimeUnit.SECONDS);
            } catch (NullPointerException e) {
                String message = e.getMessage();
                debug(logTag, message);
                throw new ConnectException(new IOException(message));
            } catch (InterruptedException e) {
                closeQuietly(socket);
                shutdownPool(1, executor);
                // Restores the interrupt flag so code above this call can still see that the
                // thread was interrupted.
                Thread.currentThread().interrupt();
                throw new ConnectException(new IOException(e));
            } catch (ExecutionException | TimeoutException e) {
                closeQuietly(socket);
                throw new ConnectException(new IOException(e));
            } finally {
                shutdownPool(2, executor);
            }
        } else {
            shutdownPool(2, executor);
            debug(logTag, "Socket is already connected, skipping calling connect()");
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        shutdownPool(2, executor);
    }
}
