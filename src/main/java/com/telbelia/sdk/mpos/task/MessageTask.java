package com.telbelia.sdk.mpos.task;

import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.device.InputResponse;
import com.telbelia.sdk.mpos.bus.event.device.TransactionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationType;
import com.telbelia.sdk.mpos.bus.event.device.XPayCustomerRecognitionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayFinalAmountResponse;
import com.telbelia.sdk.mpos.exception.ArpException;
import com.telbelia.sdk.mpos.exception.SendArpTimeoutException;
import com.telbelia.sdk.mpos.model.ReceivedMessage;
import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.fid.TransactionType;
import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;
import com.telbelia.sdk.mpos.model.arp.message.MessageType;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;
import com.telbelia.sdk.mpos.service.TerminalCommunication;
import com.telbelia.sdk.mpos.util.Log2;
import com.telbelia.sdk.mpos.util.arp.ArpFid;
import com.telbelia.sdk.mpos.util.arp.ArpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Common implementation for all transaction tasks<br>
 * <p>
 * This class provides common methods that can be overriden in chlid classes to implement behavior needed in concrete transaction
 *
 * @param <T>      the type of the service used by this task
 * @param <RESULT> the type of the transaction response delivered to client application
 */
@SuppressWarnings("ObjectEquality")
public class MessageTask<T extends TerminalCommunication, RESULT extends TransactionResponse> implements TransactionChannel {

    private static final String TAG = "XPayTransactionTask";

    //---------------------------------------------------------------------------
    // Special ArpMessage constants

    public static final ArpMessage HANDLED_MESSAGE = new ArpMessage() {
        @Override
        public String toString() {
            return "HANDLED_MESSAGE Constant";
        }
    };

    /**
     * Both HANDLED_MESSAGE and this constant are sentinels that runTask and describeMessage
     * compare only by reference, never with equals. Returning one from callback.parseMessage
     * either skips the message (HANDLED_MESSAGE) or ends the task with this instance as the return
     * value.
     */
    public static final ArpMessage TASK_FINISHED_MESSAGE = new ArpMessage() {
        @Override
        public String toString() {
            return "TASK_FINISHED_MESSAGE Constant";
        }
    };

    //---------------------------------------------------------------------------

    private boolean requestSent;
    private boolean firstMessageOk;
    /**
     * The queues are synchronized because other threads add to them while runTask removes items on
     * the task thread.
     */
    private final List<XPayConfirmationResponse> pendingEvents = Collections.synchronizedList(new ArrayList<XPayConfirmationResponse>());
    private final List<InputResponse> pendingInputs = Collections.synchronizedList(new ArrayList<InputResponse>());
    private final List<XPayFinalAmountResponse> pendingStatusEvents = Collections.synchronizedList(new ArrayList<XPayFinalAmountResponse>());
    private final List<XPayCustomerRecognitionResponse> pendingCustomerRecognitions = Collections.synchronizedList(
            new ArrayList<XPayCustomerRecognitionResponse>());
    private final List<TransactionRequestMessage> pendingArpMessages = Collections.synchronizedList(new ArrayList<TransactionRequestMessage>());
    private volatile boolean cancelled = false;
    private final TransactionTimeout timeout;
    private final XPayTransactionType transactionType;
    /**
     * The service used with this task
     */
    private final T service;
    /**
     * Callbacks to result receiver and consumers of the transaction
     */
    private final TaskCallbacks<RESULT> callback;

    public MessageTask(TaskCallbacks<RESULT> callback, T service, XPayTransactionType transactionType) {
        // setTerminalLink runs before the fields below are assigned, so any call into this task from there
        // sees null service, callback and timeout.
        callback.setTerminalLink(this);
        this.timeout = new TransactionTimeout();
        this.transactionType = transactionType;
        this.service = service;
        this.callback = callback;
    }

    /**
     * Utility method to provide info about the ArpMessage passed in for logging reasons
     *
     * @param message the message to describe
     * @return the appropriate message describing the message
     */
    private String describeMessage(ArpMessage message) {

        String msg;
        if (message == null) {
            msg = "[null]";
        } else if (message == TASK_FINISHED_MESSAGE) {
            msg = " not null and its type is " + "TASK_FINISHED_MESSAGE";
        } else if (message == HANDLED_MESSAGE) {
            msg = " not null and its type is " + "HANDLED_MESSAGE";
        } else {
            msg = " not null and its type is " + message.getType();
        }
        return msg;
    }

    /**
     * Finds out if the request message sent to the terminal is an sT transaction request
     * and modifies the timeouts accordingly
     *
     * @param requests the request messages send to the device (Only the first one if more than one is passed in)
     */
    private void updateTimeoutForRequest(ArpMessage... requests) {

        // The first fid whose code equals FidEnum.X decides. An sT value selects the terminal-info
        // timeout. Any other value, no such fid, or no request at all selects the transaction
        // timeout.
        if (requests.length > 0) {
            List<ArpFid> fids = requests[0].getFids();
            for (ArpFid fid : fids) {
                // Only the first transaction type fid is checked
                if (fid.fid == FidEnum.X.getCode()) {
                    if (TransactionType.sT.name().equals(fid.value)) {
                        timeout.onTerminalInfoReceived();
                        return;
                    }
                    break;
                }
            }
        }
        timeout.onTransactionStart();
    }

    /**
     * Find out if the ARP message is for aborting the transaction
     *
     * @param requests the arp message sent to the terminal
     * @return true if the message contains the ABORT_REQUEST command
     */
    private boolean isAbortTransaction(ArpMessage... requests) {
        // True only when the first FidEnum.X fid of the first message has the value sa. Later fids
        // and later messages are ignored.
        if (requests.length > 0) {
            List<ArpFid> fids = requests[0].getFids();
            for (ArpFid fid : fids) {
                // Only the first transaction type fid is checked
                if (fid.fid == FidEnum.X.getCode()) {
                    if (TransactionType.sa.name().equals(fid.value)) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    @Override
    public ReceivedMessage exchange(Object requester) {
        return service.request(requester);
    }

    void disposeService() {
        // The service is reset before it is released, and runTask calls this on every start, even
        // when the task is reused.
        service.reset();
        service.release();
    }

    /**
     * Called when user made a confirmation on the terminal. This might be payment card, or customer's signature
     *
     * @param type type of confirmation
     */
    @Override
    public void sendConfirmation(XPayConfirmationType type) {
        // Reset the timeout as the user pressed confirm button
        if (type == XPayConfirmationType.SIGNATURE) {
            // A signature confirmation and any other confirmation restart different timeouts.
            timeout.onSignatureConfirmation();
        } else {
            // Reset the timeout
            timeout.onCardConfirmation();
        }
    }

    /**
     * Adds an event to queue and sends them in doBackground method to prevent concurrent modification as events are received in another thread than
     * task one
     * <p/>
     * This event may tell, that the payment card is inserted into the terminal or that the confirmation on terminal screen is needed
     *
     * @param confirmationEvent event to be added to the queue
     */
    public void addPendingEvent(XPayConfirmationResponse confirmationEvent) {
        pendingEvents.add(confirmationEvent);
    }

    /**
     * Adds an event to queue and sends them in doBackground method to prevent concurrent modification as events are received in another thread than
     * task one
     *
     * @param inputNotification input notification to be added to the queue
     */
    public void addPendingNotification(XPayCustomerRecognitionResponse inputNotification) {
        // The notification goes to pendingCustomerRecognitions, which is drained after
        // pendingStatusEvents.
        pendingCustomerRecognitions.add(inputNotification);
    }

    /**
     * Adds an event to queue and sends them in doBackground method to prevent concurrent modification as events are received in another thread than
     * task one
     *
     * @param finalAmountResponse status response to be added to the queue
     */
    public void addPendingStatusEvent(XPayFinalAmountResponse finalAmountResponse) {
        pendingStatusEvents.add(finalAmountResponse);
    }

    /**
     * Adds an input event to queue and sends them in doBackground method to prevent concurrent modification as events are received in another thread
     * than task one
     *
     * @param inputRequest contains params needed to send .Input ARP command
     */
    public void addPendingInputEvent(InputResponse inputRequest) {
        // The input request goes to pendingInputs, which is drained right after
        // pendingEvents.
        pendingInputs.add(inputRequest);
    }

    /**
     * Delivers the result of the task
     *
     * @param resultFiels optional parameter with arp fields returned with result
     */
    public void sendResult(ArpMessage resultFiels) {
        RESULT result = null;
        try {
            // This only runs when assertions are enabled. Otherwise a null transactionType reaches
            // createResult.
            assert transactionType != null;
            result = callback.createResult(transactionType);
            // The result is delivered even when handleField or processEmptyResponse throws. If
            // createResult itself throws, nothing is delivered, but the outer finally still
            // releases the task.
            try {
                if (resultFiels != null) {
                    callback.handleField(resultFiels, result);
                } else {
                    callback.processEmptyResponse(result, transactionType, requestSent, firstMessageOk);
                }
            } catch (Exception e) {
                Log2.error(TAG, e.getMessage(), e);

            } finally {
                Log2.info(TAG, "Sending transaction result " + result);
                callback.deliverResult(result);
            }
        } finally {
            // Cleanup runs on every path: unregister, cancel and reset the service, then finish
            // the callback.
            unregisterTask();
            service.cancel();
            service.reset();
            callback.sendCancelEvent();
        }
    }

    public void addPendingArpMessage(TransactionRequestMessage arpMessage) {
        pendingArpMessages.add(arpMessage);
    }

    void sendRequest(ArpMessage... arpMessages) throws ArpException, SendArpTimeoutException {
        if (arpMessages.length == 0) {
            Log2.debug(TAG, "Send request message failed. The message is empty.");
            return;
        }

        // Only the first message is sent, and it must be a TransactionRequestMessage or the cast
        // throws ClassCastException.
        callback.onMessageTransaction((TransactionRequestMessage) arpMessages[0]);
    }

    @Override
    public boolean sendBytes(byte[] responseBytes) throws SendArpTimeoutException {
        return service.sendArp(responseBytes);
    }

    public final ArpMessage runTask(ArpMessage... params) {

        // Reset the service before it is started
        disposeService();
        // reset the state in case the task was reused
        cancelled = false;
        requestSent = false;
        firstMessageOk = false;
        ArpMessage returnMessage = null;
        try {
            timeout.onConnection();
            // Initialize the timeout to the Transaction timeout
            // Look for incoming messages and process them
            while (true) {
                // Resets the timeout and fires an event to client
                if (timeout.isExpired()) {
                    Log2.warn(TAG, String.format("%s is reached. Transaction cannot continue.", timeout.getTimeoutType()));
                    // Do not reset the timeout if the callback rejected it as the receiver may handle the timeout
                    if (callback.onTransactionTimeout(timeout.getTimeoutType())) {
                        timeout.onReceivedMessage();
                    }
                }
                // A cancel only takes effect here, at the top of an iteration, so a call already
                // blocked in callback.exchange finishes first.
                if (timeout.isExpired() || cancelled) {
                    service.reset();
                    Log2.debug(TAG,
                            String.format("Task cannot continue. Timeout %s reached. The cancelTask boolean %s true", timeout.isExpired()
                                    ? "is" : "is not", cancelled ? "is" : "is not"));
                    break;
                }
                // If the service is not ready, sleep and try again until service is ready
                if (!service.isActive()) {
                    // The loop polls every 100 ms until the service is active, while still
                    // honoring timeout and cancel.
                    Thread.sleep(100L);
                    continue;
                }

                if (!requestSent) {
                    // The flag is set before sending, so the request is sent at most once even if
                    // sendRequest throws.
                    requestSent = true;

                    // The timeout is chosen from the request before it goes out, so the wait for
                    // its reply is already measured against that timeout.
                    updateTimeoutForRequest(params);
                    sendRequest(params);
                }
                // Wait until terminal sends response
                ReceivedMessage result = callback.exchange(this);

                // Process any pending event
                if (result == null) {
                    // Look for pending device events
                    if (!pendingEvents.isEmpty()) {
                        // Only one queued item is handled per pass, so timeout and cancel are
                        // checked between items. The queues are drained in this fixed order:
                        // confirmations, pendingInputs, final amounts, pendingCustomerRecognitions,
                        // then queued ARP messages.
                        XPayConfirmationResponse event = pendingEvents.remove(0);
                        callback.onConfirmation(event);
                        continue;
                        // Look for pending device events
                    } else if (!pendingInputs.isEmpty()) {
                        InputResponse event = pendingInputs.remove(0);
                        callback.onInput(event);
                        continue;
                        // Look for pending status events
                    } else if (!pendingStatusEvents.isEmpty()) {
                        XPayFinalAmountResponse statusEvent = pendingStatusEvents.remove(0);
                        callback.onFinalAmount(statusEvent);
                        continue;
                        // Look for pending customer recognitions
                    } else if (!pendingCustomerRecognitions.isEmpty()) {
                        XPayCustomerRecognitionResponse event = pendingCustomerRecognitions.remove(0);
                        callback.onCustomerRecognition(event);
                        continue;
                    } else if (!pendingArpMessages.isEmpty()) {
                        callback.sendTransactionRequest(pendingArpMessages.remove(0));
                        continue;
                    }
                    // The loop sleeps only when no reply arrived and every queue is empty, so
                    // queued work is not delayed.
                    Thread.sleep(10);
                } else {

                    // If this is the first response message from the terminal, and the result is nack, then finish the transaction
                    if (!firstMessageOk) {
                        // Only the first reply is checked for NAK. A NAK here ends the task with a
                        // null return. Any other command sets firstMessageOk, and from then on
                        // every reply restarts the timeout.
                        byte command = ArpUtils.getCommand(result.bytes);
                        firstMessageOk = (command != MessageType.NAK.getCode());

                        if (command == MessageType.NAK.getCode()) {
                            Log2.warn(TAG, "Got NACK as first message from the terminal. Finishing the transaction.");
                            break;
                        }
                    }

                    if (firstMessageOk) {
                        timeout.onReceivedMessage();
                    }

                    // Handle received arp response
                    ArpMessage message;
                    try {
                        message = callback.parseMessage(result);
                    } catch (ArpException ae) {
                        Log2.error(TAG,
                                "An error occurred in " + getClass().getSimpleName() + " during handling result " + ArpUtils.toHex(result.bytes)
                                        + ". NAK will be send to the terminal.",
                                ae);
                        // Send NAK to the terminal
                        callback.sendNak();
                        // A reply that cannot be parsed is answered with a NAK and the task keeps
                        // waiting. It does not end the transaction.
                        continue;
                    }
                    // Check if the message is the special already handled constant
                    if (message == HANDLED_MESSAGE) {
                        Log2.debug(TAG, "==> Message handled in " + getClass().getSimpleName() + "#handleResult(byte[], int)");
                        continue;
                    }

                    // Check if the message is the special task finished constant
                    if (message == TASK_FINISHED_MESSAGE) {
                        Log2.debug(TAG,
                                "==> Task finished message returned  from" + getClass().getSimpleName() + "#handleResult(byte[], int). This task is going to finish.");
                        returnMessage = message;
                        break;
                    }

                    if (message != null) {
                        MessageType msgType = message.getType();
                        Log2.debug(TAG, "==> Processing received message of type '" + msgType + "'");

                        if (msgType == null) {
                            Log2.warn(TAG, "Received message has no type set. Skipping its processing");
                            continue;
                        }

                        switch (msgType) {
                            case NAK:
                                // The terminal rejected our last frame, so it is sent again.
                                callback.resendLastMessage();
                                continue;

                            case EVENT_REQ:
                                Log2.debug(TAG, "Got an " + msgType + ". Sending ACK message");
                                // The event request is acknowledged before its fids are
                                // dispatched.
                                callback.sendAck();
                                List<ArpFid> fids = message.getFids();
                                // Dispatch the events
                                callback.dispatchEvents(fids);
                                continue;

                            case TRANSACTION_RES:
                                Log2.debug(TAG, "Got a " + msgType + ". Sending ACK message");
                                callback.sendAck();

                                // The terminal aborted a transaction that was not itself an abort
                                // request. The abort is forwarded and the task keeps waiting for
                                // the final response.
                                if (isAbortTransaction(message) && transactionType != XPayTransactionType.ABORT_REQUEST) {
                                    Log2.debug(TAG, "==> Abort TRANSACTION_RESPONSE received.");
                                    callback.sendAbortRequest(message);
                                    continue;
                                }

                                Log2.debug(TAG, "==> TRANSACTION_RESPONSE received. Finishing the task");
                                // This break leaves only the switch. Setting returnMessage below
                                // is what ends the loop.
                                break;

                            default:
                                continue;
                        }
                        returnMessage = message;
                    }
                }
                if (returnMessage != null) {
                    break;
                }
            }

        } catch (ArpException ae) {
            Log2.error(TAG, "ArpException occurred during executing " + getClass().getSimpleName(), ae);
        } catch (SendArpTimeoutException se) {
            Log2.error(TAG, "SendArpTimeoutException occurred during executing " + getClass().getSimpleName(), se);
        } catch (Exception e) {
            // Every exception is logged and swallowed. The task then returns whatever
            // returnMessage holds, which is null unless a final message was already set.
            Log2.error(TAG, (e.getMessage() == null ? "unknown error" : e.getMessage()) + " occurred during executing "
                    + getClass().getSimpleName(), e);
        }

        Log2.debug(TAG, "==> At the end of doInBackground. returnMessage is " + describeMessage(returnMessage));

        // The result is null after a timeout, a cancel, a first-message NAK or an exception.
        // Otherwise it is TASK_FINISHED_MESSAGE or a TRANSACTION_RES message.
        return returnMessage;
    }

    void registerTask() {
        service.send(this);
    }

    void unregisterTask() {
        service.dispatch(this);
    }

    T getService() {
        return service;
    }

    TransactionTimeout getTimeout() {
        return timeout;
    }

    public final void start() {
        // Registers the task through service.send. It is paired with service.dispatch in
        // unregisterTask, which sendResult calls.
        registerTask();
    }

    public final void cancel() {
        // This only sets the flag. runTask notices it on its next pass and then resets the
        // service.
        cancelled = true;
    }

    public boolean isReady() {
        return service.isActive();
    }

    public void onTaskFinished() throws SendArpTimeoutException, ArpException {
        callback.sendNak();
    }

    public void onTaskStarted() throws SendArpTimeoutException, ArpException {
        callback.sendAck();
    }

}
