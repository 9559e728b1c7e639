package com.telbelia.sdk.mpos.task;

import com.telbelia.sdk.mpos.exception.SendArpTimeoutException;
import com.telbelia.sdk.mpos.model.ReceivedMessage;
import com.telbelia.sdk.mpos.util.CommonUtils;
import com.telbelia.sdk.mpos.util.Log2;
import com.telbelia.sdk.mpos.util.arp.ArpReader;
import com.telbelia.sdk.mpos.util.arp.ArpWriter;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connects to the LAN terminal and reads messages until close(). When a connection drops, it
 * reconnects with the address current at that moment.
 */
public class TerminalLanThread implements MessageListener, Closeable, Runnable {

    /**
     * Listener of connection state: connected / disconnected / failed.
     */
    public interface ConnectionListener {

        /** Called when the current connection state changes on TerminalLanThread. */
        void onConnectionStateChanged(boolean connected);

        /** Called when the TerminalLanThread connection failures occur. */
        void onConnectionFailed(boolean failed);

    }

    private static final String logTag = "TerminalLanThread";

    /** True if the Terminal Thread is running. */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /** True if the Terminal Thread is connected (there is a socket connected to the terminal). */
    private final AtomicBoolean connected = new AtomicBoolean(false);

    private ConnectionListener listener;

    private volatile String host;
    private volatile int port = -1;

    private volatile Socket socket;
    private volatile ArpWriter writer;
    private volatile ArpReader reader;
    private final List<ReceivedMessage> receivedMessages = new ArrayList<>();

    public TerminalLanThread() {}

    private void backoffDelay(int missingAnsw) {
        // Waits 1 s after up to 5 consecutive failures and 10 s once there are 6 or more.
        long delay = (missingAnsw > 5) ? 10L * 1000L : 1000L;
        if (running.get()) {
            CommonUtils.sleepUnlessCancelled(delay, running);
        }
    }

    private void setConnected(boolean newValue) {
        connected.set(newValue);
        // Reads the listener once, so a concurrent setListener(null) cannot cause a null call
        // between the check and the call.
        ConnectionListener value = listener;
        if (value != null) {
            value.onConnectionStateChanged(newValue);
        }
    }

    private void notifyConnectionFailed(boolean failed) {
        ConnectionListener value = listener;
        if (value != null) {
            value.onConnectionFailed(failed);
        }
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the address of the device used by the next connection attempt.
     *
     * @see #restartSocket(boolean)
     */
    public void setAddress(String host, Integer port) {
        this.host = host;
        // The Integer is unboxed, so a null port throws NullPointerException.
        this.port = port;
    }

    /** Close the current socket to restart the TN thread. */
    public void restartSocket(boolean warn) {
        if (!running.get()) {
            // no thread is running right now, no point in restarting the socket
            return;
        }
        if (warn) {
            Log2.debug(logTag, "Restarting socket");
        }
        // let's close the socket to restart the loop
        CommonUtils.closeQuietly(writer);
        CommonUtils.closeQuietly(reader);
        CommonUtils.closeSocket(socket);
    }

    @Override
    public void onMessage(byte[] bytes) {
        // Called from the reader while other threads poll, hence the shared lock.
        synchronized (receivedMessages) {
            receivedMessages.add(new ReceivedMessage(bytes));
        }
    }

    public boolean isQueueEmpty() {
        synchronized (receivedMessages) {
            return receivedMessages.isEmpty();
        }
    }

    public ReceivedMessage pollMessage() {
        synchronized (receivedMessages) {
            // Messages are taken in arrival order. Returns null when the queue is empty.
            return receivedMessages.isEmpty() ? null : receivedMessages.remove(0);
        }
    }

    /**
     * Writes a message to the connected terminal.
     *
     * @param message ARP message to be sent.
     * @return false when not connected or the message could not be written.
     * @throws SendArpTimeoutException if the message could not be sent in time.
     */
    public boolean write(byte[] message) throws SendArpTimeoutException {
        if (!isConnected()) {
            Log2.warn(logTag, "Write called when state is not CONNECTED");
            return false;
        }
        ArpWriter writer = this.writer;
        if (writer != null) {
            try {
                return writer.send(message);
            } catch (TimeoutException e) {
                Log2.error(logTag, "Second exception was thrown during writing message to the terminal - unable to send the message in 8s. " + e.getMessage());
                // A send timeout forces a reconnect and is rethrown. Other write failures just
                // return false.
                restartSocket(true);
                throw new SendArpTimeoutException(e);
            } catch (Exception e) {
                Log2.error(logTag, "Second exception was thrown during writing message to the terminal. " + e.getMessage());
            }
        }
        return false;
    }

    public void clearQueue() {
        synchronized (receivedMessages) {
            receivedMessages.clear();
        }
    }

    /**
     * Marks the thread running before it starts, so a close() made before run() begins still
     * stops it.
     */
    public void start() {
        running.set(true);
        new Thread(this).start();
    }

    @Override
    public void close() throws IOException {
        // getAndSet lets only the first call close anything.
        if (!running.getAndSet(false)) {
            return;
        }
        Log2.warn(logTag, "TerminalLanThread close(). Stopped communication with terminal");
        CommonUtils.closeQuietly(writer);
        CommonUtils.closeQuietly(reader);
        CommonUtils.closeSocket(socket);
    }

    /**
     * Returns boolean true when this thread is running, even though the thread may not be connected.
     */
    public boolean isRunning() {
        return (running.get());
    }

    /** Get current connection state. */
    public boolean isConnected() {
        return connected.get();
    }

    /** A running thread. */
    @Override
    public void run() {
        Log2.debug(logTag, "TerminalThread '" + this + "' run");
        String exceptionMsg = "";
        String lastExceptionMsg = "";
        // We use missingAnswerCounter to count connection problems and missing answers to reduce communication speed while we are failed etc.
        int missingAnswerCounter = 0;
        while (running.get()) {
            try {
                // Without an address, failure is reported on every pass. The counter does not
                // grow, so the retry delay stays 1 s.
                if (host != null && port != -1) {
                    socket = new Socket();
                    Log2.debug(logTag, "Connecting to the device '" + host + ':' + port + "' started");
                    // The connect attempt times out after 4000 ms.
                    socket.connect(new InetSocketAddress(host, port), 4000);
                    try {
                        writer = new ArpWriter("XPay SDK", "LAN Terminal", socket.getOutputStream(), running);
                        reader = new ArpReader("LAN Terminal", "XPay SDK", socket.getInputStream(), running, this);
                        setConnected(true);
                        notifyConnectionFailed(false);
                        missingAnswerCounter = 0;
                        reader.readMessages();
                    } catch (Exception e) {
                        restartSocket(false);
                        exceptionMsg = e.getMessage();
                    }
                } else {
                    Log2.warn(logTag, "Device address and port is null");
                    notifyConnectionFailed(true);
                }
            } catch (Exception e) {
                restartSocket(false);
                exceptionMsg = e.getMessage();
                missingAnswerCounter++;
            } finally {
                // Every pass ends disconnected, so the listener hears false once per loop.
                setConnected(false);
            }
            // Logs only when the message changes, so a repeating error is not logged on every
            // retry.
            if (lastExceptionMsg == null || !lastExceptionMsg.equals(exceptionMsg)) {
                Log2.warn(logTag, "An exception thrown (#" + missingAnswerCounter + ") during connecting to '" + "LAN Terminal" + "' because " + exceptionMsg);
                lastExceptionMsg = exceptionMsg;
            }
            // Fires once per failure streak, on exactly the second consecutive connect failure.
            if (missingAnswerCounter == 2) {
                // notify, two loops since last success
                notifyConnectionFailed(true);
            }

            backoffDelay(missingAnswerCounter);
        }
        Log2.debug(logTag, "TerminalThread '" + this + "' just finishes.");
    }

}
