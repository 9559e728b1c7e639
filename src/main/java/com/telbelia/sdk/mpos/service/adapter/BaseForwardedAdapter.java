/*
 * Keeps one host connection, a list of queue locks and at most one background task per adapter,
 * all guarded by the adapter's own monitor. Subclasses supply the terminal side through sendArp,
 * createResponse and hasNoMessages. Outgoing traffic must begin with a CONNECT: while no thread is
 * connected, every other message is refused with a SendResult, and only CONNECT opens a connection
 * to the address chosen from endpointSelector. A failed open or a failed CONNECT send switches the
 * endpoint for the next attempt. Queued messages are read through request, either by the task that
 * locked the queue most recently or by one background task when no lock is held.
 */
package com.telbelia.sdk.mpos.service.adapter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telbelia.sdk.mpos.bus.BusProvider;
import com.telbelia.sdk.mpos.exception.ArpException;
import com.telbelia.sdk.mpos.exception.SendArpTimeoutException;
import com.telbelia.sdk.mpos.helper.RandomPool;
import com.telbelia.sdk.mpos.model.ReceivedMessage;
import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;
import com.telbelia.sdk.mpos.model.arp.message.MessageType;
import com.telbelia.sdk.mpos.model.arp.message.NakMessage;
import com.telbelia.sdk.mpos.service.TerminalLink;
import com.telbelia.sdk.mpos.task.CommunicationThread;
import com.telbelia.sdk.mpos.task.ConnectionManager;
import com.telbelia.sdk.mpos.task.ExternalDeviceTask;
import com.telbelia.sdk.mpos.task.MessageListener;
import com.telbelia.sdk.mpos.task.TaskFactory;
import com.telbelia.sdk.mpos.task.TerminalAsyncTask;
import com.telbelia.sdk.mpos.util.Log2;
import com.telbelia.sdk.mpos.util.ack.ResponseListener;
import com.telbelia.sdk.mpos.util.arp.ArpEncoder;
import com.telbelia.sdk.mpos.util.arp.ArpUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.Subscribe;

/**
 * Relays ARP messages between the terminal and the host over a CommunicationThread. Host messages
 * arrive in onMessage and are written to the terminal with sendArp. Terminal messages go out
 * through send(byte[]). A closing thread marks a pending disconnect. That disconnect fires on the
 * next ACK from the host or when the DisconnectHandler timer expires.
 */
@SuppressWarnings("WeakerAccess")
public abstract class BaseForwardedAdapter implements TerminalLink, MessageListener, Observer {

    private static final String LOG_TAG = Log2.tagOf(BaseForwardedAdapter.class);
    /**
     * Cached codes for the two commands that send(byte[]) treats specially while no connection is
     * open.
     */
    private static final int CONNECT_CODE = MessageType.CONNECT.getCode();
    private static final int DISCONNECT_CODE = MessageType.DISCONNECT.getCode();

    /**
     * True if the last message forwarded to the terminal expects an ACK.
     */
    private boolean ackPending = false;

    /**
     * Task processing incoming messages while the message queue is not locked.
     * Null when no such task is running.
     */
    private ExternalDeviceTask backgroundTask = null;

    /**
     * Tasks that locked the message queue. The first one receives incoming messages.
     * When no lock is held, incoming messages are processed by a background task.
     */
    private final List<Object> messageQueueLocks = new ArrayList<>();
    /**
     * Two-value selector for the host address; a value of 1 is read as the primary address
     * everywhere in this class.
     */
    private RandomPool endpointSelector = new RandomPool(2);
    /**
     * Current host connection, or null when there is none. openConnection replaces it, and it is
     * cleared by disconnect's runnable and by switchEndpoint.
     */
    private CommunicationThread thread;
    /**
     * Tracks whether the last message sent to the host was a CONNECT whose answer has not been
     * forwarded yet.
     */
    private final ConnectAnswerState connectState = new ConnectAnswerState();

    /**
     * Source of communication threads and of host messages. It is set through setListener, which
     * also registers this adapter as its listener.
     */
    private ConnectionManager sender;

    /**
     * A null sender throws IllegalArgumentException from setListener.
     */
    BaseForwardedAdapter(ConnectionManager sender) {
        setListener(sender);
    }

    /**
     * Called only for CONNECT. A thread still marked closing, meaning a close is pending, is
     * closed first so a CONNECT never reuses it. A thread that is already connected is kept.
     * Otherwise the sender's current thread is reused if it is connected, or a new one is opened
     * for the chosen address.
     */
    private synchronized void openConnection(boolean primary) throws ConnectionFailedException {
        ConnectionManager sender = this.sender;
        // Read before disconnect, because disconnect may clear thread and the later check must
        // still know that a close was pending.
        boolean wasClosingState = isClosing();
        if (wasClosingState) {
            Log2.debug(LOG_TAG, "==> old CommunicationThread is in closing state. Close it now. " +
                    "CommunicationThread=" + thread);
            disconnect();
        }

        // After a pending close the old thread is never kept, even if it still reports connected.
        if (!wasClosingState && isThreadConnected()) {
            Log2.debug(LOG_TAG,
                    "==> new connection will not be opened -- old communicationThread exists and it is already connected");
            return;
        }
        Log2.debug(LOG_TAG, "==> opening connection to host. CommunicationThread is " + thread);
        // thread can still be set here when disconnect passed its work to a new thread because the
        // caller is on the main looper, or when the thread exists but is not connected.
        if (thread != null) {
            disconnect();
        }

        Log2.debug(LOG_TAG, "==> Obtaining current CommunicationThread");
        // The sender may already own a connected thread; it is reused rather than opening a second
        // connection.
        thread = sender.getCommunicationThread();
        if (thread == null || !thread.isConnected()) {
            Log2.debug(LOG_TAG, "==> Creating new CommunicationThread using " +
                    (primary ? "primary" : "backup") + " address");
            thread = sender.connect(primary);
            thread.connect(8000L);

            // A thread still unconnected after connect counts as a failed open. send then reacts
            // by switching the endpoint.
            if (!thread.isConnected()) {
                throw new ConnectionFailedException();
            }
        } else {
            Log2.debug(LOG_TAG, "==> Current CommunicationThread '" + thread + "' is connected");
        }
    }

    /**
     * Decides, after a host message has been forwarded to the terminal, whether the host
     * connection should close now. It is true in two cases: the message is the answer to a CONNECT
     * and ResponseListener.isNack reports a NACK, or the thread is marked closing and the message
     * is an ACK. Checking the answer also clears the waiting flag, so only the first forwarded
     * message after a CONNECT is judged this way.
     */
    private boolean isConnectAcknowledged(byte[] data, byte command) {
        if (connectState.isWaitingForAnswer() && !connectState.acceptAnswer(data)) {
            Log2.warn(LOG_TAG, "Standard NACK received as answer to connect. Disconnecting from PMG.");
            return true;
        }
        synchronized (this) {
            // The ACK case completes a scheduleDisconnect, so the connection closes on that ACK
            // without waiting for the timer.
            return thread != null && thread.isClosing() && command == MessageType.ACK.getCode();
        }
    }

    /**
     * Identity comparison: a transaction may read only when it is the most recently added lock or
     * when no lock exists.
     */
    private synchronized boolean isQueueHeadOrEmpty(Object transaction) {
        return messageQueueLocks.isEmpty() || messageQueueLocks.get(0) == transaction;
    }

    /**
     * Drops the current connection and moves endpointSelector on, so the next CONNECT tries the
     * other address.
     */
    private void switchEndpoint() {
        Log2.debug(LOG_TAG, "Change endpoint " + ((endpointSelector.getCurrentValue() == 1)
                ? "primary ==> secondary" : "secondary ==> primary"));
        disconnect();
        endpointSelector.release();

        // Clearing the field here makes isThreadConnected false at once, even when disconnect has
        // handed its work to another thread.
        synchronized (this) {
            thread = null;
        }
    }

    @SuppressWarnings("RedundantIfStatement")
    private synchronized boolean isThreadConnected() {
        if (thread != null && thread.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Closing means scheduleDisconnect() has marked the thread closing and scheduled a disconnect.
     */
    private synchronized boolean isClosing() {
        if (thread != null && thread.isClosing()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Closes and interrupts the current thread, then clears the field. The first check avoids
     * starting a thread when nothing is open; the runnable checks again because another caller may
     * clear the field before it runs.
     */
    private void disconnect() {
        Log2.debug(LOG_TAG, "==> Disconnecting from PMG. PmgThread is " + thread);
        synchronized (this) {
            if (thread == null) {
                //already disconnected
                return;
            }
        }
        Runnable disconnectRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (BaseForwardedAdapter.this) {
                    if (thread == null) {
                        //already disconnected
                        return;
                    }
                    thread.close();
                    thread.interrupt();
                    thread = null;
                }
            }
        };

        // On the main looper the close runs on a new thread, so the caller returns before thread
        // is cleared.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            //disconnect from host not in UI thread.
            (new Thread(disconnectRunnable)).start();
        } else {
            //already off the UI thread
            disconnectRunnable.run();
        }
    }

    /**
     * Tells the host with a NakMessage that a host message could not be written to the terminal.
     * The thread is copied under the lock and used outside it, so the send does not hold the
     * adapter's monitor. A missing or unconnected thread, a false send result or an encoding
     * failure is only logged.
     */
    private void sendNack() {
        CommunicationThread pmgThread;
        synchronized (this) {
            pmgThread = thread;
        }

        if (pmgThread == null || !pmgThread.isConnected()) {
            Log2.error(LOG_TAG, "Unable to send NACK message to Host. CommunicationThread is " + pmgThread);
            return;
        }

        try {
            boolean isSent = pmgThread.send(
                    ArpUtils.toByteArray(ArpEncoder.encode(new NakMessage())));
            if (!isSent) {
                Log2.error(LOG_TAG, "Unable to send NACK message to host: send returned false.");
            }
        } catch (ArpException e) {
            Log2.error(LOG_TAG, "Unable to serialize NACK message. " + e.getMessage());
        }
    }

    /**
     * Starts at most one ExternalDeviceTask to consume messages, and only when no task holds a
     * queue lock. The null check and creation of backgroundTask share one lock so two callers
     * cannot both create a task.
     */
    private void processInBackground() {
        boolean noTaskWaiting;
        synchronized (this) {
            noTaskWaiting = messageQueueLocks.isEmpty();
        }

        if (noTaskWaiting) {
            Log2.debug(LOG_TAG, "Received message when message queue is not locked - the message should be processed in background.");
            synchronized (this) {
                if (backgroundTask != null) {
                    Log2.debug(LOG_TAG, "Background task already exists -- the communication is already processing");
                    return;
                }
                Log2.debug(LOG_TAG, "Background task does not exist -- creating new " +
                        "BackgroundForwardedTerminalAsyncTask");
                backgroundTask = new ExternalDeviceTask(this, TaskFactory.createPaymentResponseHandler());
            }

            // One-shot bus subscriber: on the task's DeviceDisconnectedEvent it unregisters itself
            // and clears backgroundTask, so the next unlocked message starts a new task.
            Object eventListener = new Object() {
                @Subscribe
                public void onBackgroundTaskFinished(ExternalDeviceTask.DeviceDisconnectedEvent event) {
                    Log2.debug(LOG_TAG, "Got BackgroundTaskFinished event. Background task reference is cleared."
                            + " Another received message will create new Background task.");
                    BusProvider.getBus().unregister(this);
                    synchronized (BaseForwardedAdapter.this) {
                        backgroundTask = null;
                    }
                }
            };
            BusProvider.getBus().register(eventListener);

            // Runs on TerminalAsyncTask.EXECUTOR with no input messages.
            backgroundTask.executeOnExecutor(TerminalAsyncTask.EXECUTOR, new ArpMessage[0]);
        } else {
            Log2.debug(LOG_TAG, "Message queue is locked now - message will be" +
                    " processed in task that locked the queue.");
        }
    }

    @Override
    public final ReceivedMessage request(Object transaction) {
        return isQueueHeadOrEmpty(transaction) ? createResponse() : null;
    }

    @Override
    public synchronized void setListener(ConnectionManager sender) {
        // Checked before any field changes, so a null sender leaves the current one in place.
        if (sender == null) {
            throw new IllegalArgumentException("sender == null");
        }
        this.sender = sender;
        sender.setListener(this);
    }

    /**
     * Notifies message from PMG received.
     */
    @Override
    public void onMessage(byte[] message) {
        Log2.debug(LOG_TAG, "Host ==> Android :: Message will be send to terminal . " +
                "Message " + ArpUtils.toHex(message));
        byte command = ArpUtils.getCommand(message);
        // A NAK of 6 or 7 bytes switches the endpoint and cancels a scheduled disconnect, yet the
        // NAK is still forwarded to the terminal below.
        if (command == MessageType.NAK.getCode() && (message.length == 6 || message.length == 7)) {
            Log2.warn(LOG_TAG, "Last message from host is standard NAck");
            switchEndpoint();
            disconnectHandler.cancel();
        }

        try {
            if (sendArp(message)) {
                //disable ACK if the forwarded message does not need ACK
                ackPending = !ResponseListener.isNoAck(command);
                // For a NACK answer to CONNECT, or an ACK while closing, the connection closes now
                // and the scheduleDisconnect timer is cancelled.
                if (isConnectAcknowledged(message, command)) {
                    disconnect();
                    disconnectHandler.cancel();
                }
            } else {
                Log2.error(LOG_TAG, "Unable to send message to terminal (sendMessage returned false)");
                // A false result and a timeout both end in a NACK to the host.
                sendNack();
            }
        } catch (SendArpTimeoutException e) {
            Log2.error(LOG_TAG, "Unable to send message to terminal (sendMessage time-outed)");
            sendNack();
        }
    }

    @Override
    public synchronized boolean scheduleDisconnect() {
        if (thread == null) {
            Log2.debug(LOG_TAG,
                    "Communication thread is null. Cannot schedule disconnect on null communication thread");
            return false;
        }
        if (!thread.isClosing()) {
            //connection will be closed on next ACK or after the timeout
            disconnectHandler.schedule(10000L);
            thread.setClosing(true);
        }
        return true;
    }

    @Override
    public SendResult send(byte[] data) {
        byte command = ArpUtils.getCommand(data);
        // With no connected thread, DISCONNECT yields DISCONNECT_WHEN_DISCONNECTED and any command
        // other than CONNECT yields NOT_CONNECT_WHEN_DISCONNECTED, so only CONNECT can open a
        // connection.
        if (!isThreadConnected()) {
            if (command == BaseForwardedAdapter.DISCONNECT_CODE) {
                Log2.verbose(LOG_TAG, "Host socket is not ready yet and this message" +
                        " is DISCONNECT. Connection will not be opened and message will be not forwarded.");
                return SendResult.DISCONNECT_WHEN_DISCONNECTED;
            }
            if (command != BaseForwardedAdapter.CONNECT_CODE) {
                Log2.verbose(LOG_TAG, "Host socket is not ready yet and this message" +
                        " is not CONNECT (it is '0x" + Integer.toHexString(command) + "'). Message will be not forwarded");
                return SendResult.NOT_CONNECT_WHEN_DISCONNECTED;
            }
        }

        boolean sent = false;
        try {
            //open connection to host (network connect)
            if (command == BaseForwardedAdapter.CONNECT_CODE) {
                // A selector value of 1 opens the primary address and any other value opens the
                // backup.
                int currentValue = endpointSelector.next();
                openConnection(currentValue == 1);
            }

            // Sent under the lock so the thread cannot be cleared between the null check and the
            // send.
            synchronized (this) {
                if (thread != null) {
                    sent = thread.send(data);
                }
            }
            // A CONNECT that opened but could not be written also switches the endpoint; other
            // failed messages only return FAIL.
            if (!sent && command == BaseForwardedAdapter.CONNECT_CODE) {
                Log2.warn(LOG_TAG, "Send connect message failed.");

                switchEndpoint();
                return SendResult.FAIL;
            }

            if (sent) {
                // Any successful non-CONNECT send clears the wait, so isConnectAcknowledged judges
                // a host message as a CONNECT answer only when the CONNECT was the last message
                // sent.
                connectState.setWaitingForAnswer(command == CONNECT_CODE);
                //ack is disabled when last transferred message does not need ACK from terminal
                if (ResponseListener.isNoAck(command) && isAckPending()) {
                    // A no-ACK message sent to the host clears the ACK still expected from an
                    // earlier forward to the terminal.
                    ackPending = false;
                }
            }
        } catch (BaseForwardedAdapter.ConnectionFailedException e) {
            // getCurrentValue is read before switchEndpoint runs, so the log names the address
            // that just failed.
            Log2.warn(LOG_TAG, "Connect using " + ((endpointSelector.getCurrentValue() == 1)
                    ? "primary" : "secondary") + " address failed.");

            switchEndpoint();
            return SendResult.OPEN_CONNECTION_FAILED;
        }

        // For DISCONNECT a failed send is reported as DISCONNECT_WHEN_DISCONNECTED, for example
        // when thread was cleared after the connection check.
        if (command == BaseForwardedAdapter.DISCONNECT_CODE) {
            return sent ? SendResult.SUCCESS : SendResult.DISCONNECT_WHEN_DISCONNECTED;
        } else {
            return sent ? SendResult.SUCCESS : SendResult.FAIL;
        }
    }

    @Override
    public void send(Object transaction) {
        Log2.verbose(LOG_TAG, "Locking message queue. All messages will be processed in " +
                "the task '" + transaction + "' that locked the queue.");
        synchronized (this) {
            messageQueueLocks.add(0, transaction);
        }
    }

    /**
     * {@inheritDoc}
     *
     * True if the last forwarded message expects an ACK.
     */
    @Override
    public boolean isAckPending() {
        return ackPending;
    }

    /**
     * remove(Object) drops only the first equal entry. hasNoMessages() is read here as "message
     * queue empty". When the last lock is released while messages are waiting, a background task
     * takes over.
     */
    @Override
    public void dispatch(Object transaction) {
        //release the message queue for processing next messages
        boolean noLocks;
        synchronized (this) {
            messageQueueLocks.remove(transaction);
            noLocks = messageQueueLocks.isEmpty();
        }
        boolean messageQueueEmpty = hasNoMessages();
        Log2.verbose(LOG_TAG, "Releasing message queue lock '" + transaction + "'. " +
                "Message queue is " + (messageQueueEmpty ? "empty" : "NOT empty") + ". There " +
                (noLocks ? "is no more lock - all messages which arrive from now to next lock" +
                        " will be processed in background" : "are another locks to process messages"));
        // Example: with locks [A] and messages waiting, dispatch(A) leaves no locks and a
        // background task picks up the messages; with [B, A] the same call leaves B and starts
        // nothing.
        if (noLocks && !messageQueueEmpty) {
            processInBackground();
        }
    }

    @Override
    public void stop() {
        sender.removeListener(this);
        disconnect();
        disconnectHandler.cancel();
        synchronized (this) {
            messageQueueLocks.clear();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        processInBackground();
    }

    /**
     * Gets result to convert to the {@link ReceivedMessage}.
     *
     * @return {@link ReceivedMessage} to get result from.
     */
    protected abstract ReceivedMessage createResponse();

    @Override
    public String toString() {
        return LOG_TAG;
    }

    /**
     * Thrown by openConnection when a new thread is still unconnected after connect; send catches
     * it and switches the endpoint.
     */
    private class ConnectionFailedException extends Exception {

    }

    /**
     * Runs the delayed disconnect set up by scheduleDisconnect. It holds the adapter weakly, so a
     * pending message does not keep the adapter alive, and each message with what 1 carries the
     * thread that was current when it was scheduled. The no-argument Handler constructor binds it
     * to the Looper of the thread that creates the adapter, which must have one.
     */
    private static class DisconnectHandler extends Handler {
        private final WeakReference<BaseForwardedAdapter> adapterRef;

        DisconnectHandler(BaseForwardedAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        void cancel() {
            // Removes every pending disconnect, whichever thread it carries.
            removeMessages(1);
        }

        /**
         * Disconnect after time elapsed.
         */
        void schedule(long delay) {
            BaseForwardedAdapter adapter = adapterRef.get();
            if (adapter != null) {
                sendMessageDelayed(obtainMessage(1, adapter.thread), delay);
                Log2.debug("BaseForwardedAdapter#Handler", "==> Scheduling disconnect from PMG on next ACK" +
                        " or in " + delay / 1000L + " seconds ");
            } else {
                Log2.warn("BaseForwardedAdapter#Handler", "==> Scheduling disconnect from PMG skipped." +
                        " Reference to adapter was garbage collected");
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // If the adapter was collected, the scheduled thread is closed and interrupted
            // directly on a new thread.
            BaseForwardedAdapter adapter = adapterRef.get();
            if (adapter == null) {
                final CommunicationThread thread = (CommunicationThread) msg.obj;
                Log2.warn("BaseForwardedAdapter#Handler", "==> Reference to adapter was garbage collected. CommunicationThread" +
                        " will be closed asynchronously now. CommunicationThread is" + thread);
                if (thread != null) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            thread.close();
                            thread.interrupt();
                        }
                    };
                    new Thread(runnable).start();
                }
            } else if (msg.what == 1) {
                synchronized (adapter) {
                    // Identity check: a thread opened after the timer was scheduled is not closed
                    // by that timer.
                    if (adapter.thread == msg.obj) {
                        adapter.disconnect();
                    } else {
                        Log2.debug("BaseForwardedAdapter#Handler", "Current communicationThread does not match the scheduled one. Disconnecting is skipped");
                    }
                }
            }
        }
    }

    /**
     * Declared last, but field initializers run before the constructor body, so the handler exists
     * before setListener can expose this adapter to callbacks.
     */
    private final DisconnectHandler disconnectHandler = new DisconnectHandler(this);
}
