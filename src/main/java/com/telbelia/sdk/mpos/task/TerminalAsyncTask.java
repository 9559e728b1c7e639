/*
 * Runs one exchange of ARP messages with a terminal as an Android AsyncTask and routes the outcome
 * back to the caller. The constructor hands itself to the callbacks as their transport and
 * registers on the event bus. onPreExecute starts the MessageTask and applies the SDK's timeouts,
 * doInBackground blocks in runTask, and onPostExecute or the cancel callbacks deliver or drop the
 * result and unregister from the bus. Device events that arrive meanwhile are queued on the
 * MessageTask as pending events. A main-thread handler can deliver a delayed confirmation while
 * the task is still running.
 */
package com.telbelia.sdk.mpos.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.XPaySdk;
import com.telbelia.sdk.mpos.bus.BusProvider;
import com.telbelia.sdk.mpos.bus.event.status.DeviceStatusEvent;
import com.telbelia.sdk.mpos.bus.event.device.TransactionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayCustomerRecognitionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayFinalAmountResponse;
import com.telbelia.sdk.mpos.bus.event.device.InputResponse;
import com.telbelia.sdk.mpos.exception.ArpException;
import com.telbelia.sdk.mpos.exception.SendArpTimeoutException;
import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;
import com.telbelia.sdk.mpos.service.TerminalCommunication;
import com.telbelia.sdk.mpos.util.Log2;
import com.telbelia.sdk.mpos.util.arp.ArpEncoder;
import com.telbelia.sdk.mpos.util.arp.ArpUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("PMD.AvoidUsingVolatile")
public abstract class TerminalAsyncTask<T extends TerminalCommunication, RESULT extends TransactionResponse> extends AsyncTask
        implements TerminalTransport {

    private static final String logTag = Log2.tagOf(TerminalAsyncTask.class);

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = CPU_COUNT + 1;
    private static final int maximumPoolSize = 2 * CPU_COUNT + 1;
    private static final long TIMEOUT_MILLISECONDS = TimeUnit.HOURS.toMillis(1);

    /**
     * Shared pool for these tasks. With 4 processors it keeps 5 core threads and grows to 9 only
     * once the 128-slot queue is full. Extra threads may idle for an hour. A submission made when
     * all 9 threads are busy and the queue is full is rejected by the default policy.
     */
    public static final Executor EXECUTOR = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS,
                                                                   new LinkedBlockingQueue<Runnable>(128));

    /**
     * Each task gets its own handler, so cancelScheduled only removes this task's pending
     * confirmations.
     */
    private final TaskHandler handler = new TaskHandler(this);
    final MessageTask terminal;

    /**
     * Runs on the main looper and holds the task weakly, so a queued message does not keep a
     * finished task in memory.
     */
    private static class TaskHandler extends Handler {
        private final WeakReference<TerminalAsyncTask<?, ?>> taskRef;

        TaskHandler(TerminalAsyncTask<?, ?> task) {
            super(Looper.getMainLooper());
            this.taskRef = new WeakReference<>(task);
        }

        void cancelScheduled() {
            // 1 is the scheduled confirmation message
            removeMessages(1);
        }

        @Override
        public void handleMessage(Message msg) {
            TerminalAsyncTask task = taskRef.get();
            // Messages are dropped once the task is collected or no longer RUNNING, so a late
            // confirmation never reaches a finished or cancelled task.
            if (task == null) {
                Log2.warn(logTag, "TerminalAsyncTask was garbage collected. Ignoring message " + msg);
            } else if (task.getStatus() != Status.RUNNING) {
                Log2.warn(logTag, "TerminalAsyncTask is not running. It is " + task.getStatus() + ". Ignoring message " + msg);
            } else {
                switch (msg.what) {
                    case 1:
                        XPayConfirmationResponse event = (XPayConfirmationResponse) msg.obj;

                        // A confirmation is forwarded only while the terminal is ready; otherwise
                        // the whole terminal exchange is cancelled instead of queuing an event
                        // nobody will read.
                        if (task.terminal.isReady()) {
                            Log2.debug(logTag, "Sending scheduled confirmation " + event);
                            task.onScheduledConfirmation(event);
                        } else {
                            Log2.debug(logTag, "Terminal is not connected. Canceling task.");
                            task.terminal.cancel();
                        }
                        break;
                }
            }
        }
    }

    /**
     * The callbacks get their transport before registration. The bus registration made here lasts
     * until handleResult or handleCancelled removes it.
     */
    TerminalAsyncTask(TaskCallbacks<RESULT> callbacks, MessageTask terminal) {
        callbacks.setTransport(this);
        this.terminal = terminal;
        registerBus();
    }

    private void applyTerminalTimeouts() {
        XPaySdk sdk = XPaySdk.getInstance();
        TransactionTimeout timeout = terminal.getTimeout();
        // A null value keeps the default. nextMessageTimeout is the app's longest transaction time.
        timeout.setAcceptRequestTimeout(sdk.getAcceptRequestTimeout());
        timeout.setCardConfirmationTimeout(sdk.getCardConfirmationTimeout());
        timeout.setTerminalInfoTimeout(sdk.getTerminalInfoTimeout());
        timeout.setSignatureConfirmationTimeout(sdk.getSignatureConfirmationTimeout());
        timeout.setNextMessageTimeout(sdk.getNextMessageTimeout());
        timeout.setConnectionTimeout(sdk.getConnectionTimeout());
    }

    private void registerBus() {
        BusProvider.getBus().register(this);
    }

    private void unregisterBus() {
        BusProvider.getBus().unregister(this);
    }

    /**
     * Blocks until the MessageTask finishes the exchange, so it belongs on the worker thread, as
     * in doInBackground.
     */
    protected final ArpMessage sendArpMessages(ArpMessage... messages) {
        return terminal.runTask(messages);
    }

    @SuppressWarnings("unchecked")
    T getTerminal() {
        return (T) terminal.getService();
    }

    void onDeviceStatus(DeviceStatusEvent event) {
        if (event.status == XPayExternalDeviceStatus.DISCONNECTED) {
            Log2.error(logTag, "Just got an event: device " + event.device + " was disconnected");
        }
    }

    void onScheduledConfirmation(XPayConfirmationResponse confirmation) {
        // Removes any further queued confirmations, so none fires after this one has been queued.
        handler.cancelScheduled();
        terminal.addPendingEvent(confirmation);
    }

    void onCustomerRecognition(XPayCustomerRecognitionResponse event) throws ArpException, SendArpTimeoutException {
        terminal.addPendingNotification(event);
    }

    void onFinalAmount(XPayFinalAmountResponse event) throws ArpException, SendArpTimeoutException {
        terminal.addPendingStatusEvent(event);
    }

    void onInput(InputResponse event) throws ArpException, SendArpTimeoutException {
        terminal.addPendingInputEvent(event);
    }

    void applyArpMessage(ArpMessage result) {
        terminal.sendResult(result);
    }

    void applyArpResponse(TransactionRequestMessage request) throws ArpException, SendArpTimeoutException {
        terminal.addPendingArpMessage(request);
    }

    @Override
    @SuppressWarnings("PMD.DefaultPackage")
    public void writeObject(Object event) {
        BusProvider.getBus().post(event);
    }

    /**
     * cancelScheduled runs before the result is applied, so a delayed confirmation cannot arrive
     * after it. The finally unregisters from the bus even if sendResult throws.
     */
    protected void handleResult(ArpMessage result) {
        try {
            handler.cancelScheduled();
            applyArpMessage(result);
        } finally {
            unregisterBus();
        }
    }

    protected void handleCancelled(ArpMessage result) {
        BusProvider.getBus().unregister(this);
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public byte[] serialize(ArpMessage message) throws ArpException, SendArpTimeoutException {
        // Encodes the message into its ARP form, then converts that to the bytes the transport
        // writes.
        return ArpUtils.toByteArray(ArpEncoder.encode(message));
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // params must be a real ArpMessage[] handed to execute or executeOnExecutor; an Object[]
        // that merely holds messages fails this cast with ClassCastException.
        return sendArpMessages((ArpMessage[]) params);
    }

    @Override
    protected void onCancelled() {
        terminal.cancel();
        super.onCancelled();
    }

    @Override
    protected void onCancelled(Object result) {
        // AsyncTask's default onCancelled(Object) calls onCancelled(), so the terminal is
        // cancelled here before handleCancelled unregisters from the bus.
        super.onCancelled(result);
        handleCancelled((ArpMessage) result);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((ArpMessage) result);
    }

    @Override
    protected final void onPreExecute() {
        // Being final, this always starts the terminal on the main thread before the background
        // work begins, and it copies the timeouts from the SDK on every run.
        terminal.start();
        applyTerminalTimeouts();
        super.onPreExecute();
    }

    @Override
    public String toString() {
        // Gives the simple class name plus the identity hash, for example "Foo_" followed by
        // digits for a class named Foo, to tell instances apart in logs.
        return getClass().getSimpleName() + '_' + System.identityHashCode(this);
    }

}
