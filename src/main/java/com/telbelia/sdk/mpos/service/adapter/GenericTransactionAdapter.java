/*
 * Gives direct terminal access through XPayGenericTransactionService with no host connection.
 * Transactions lock the message queue with send(Object) and release it with dispatch, and request
 * returns the service's next message only to the newest lock holder, or to any caller when no lock
 * exists. Releasing the last lock starts no background processing here.
 */
package com.telbelia.sdk.mpos.service.adapter;

import com.telbelia.sdk.mpos.exception.SendArpTimeoutException;
import com.telbelia.sdk.mpos.model.ReceivedMessage;
import com.telbelia.sdk.mpos.service.TerminalCommunication;
import com.telbelia.sdk.mpos.service.XPayGenericTransactionService;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.ArrayList;
import java.util.List;

/**
 * Terminal communication backed directly by {@link XPayGenericTransactionService}.
 */
public class GenericTransactionAdapter implements TerminalCommunication {

    private final XPayGenericTransactionService service;
    private final String logTag = GenericTransactionAdapter.class.getSimpleName() + "__";
    private final List<Object> messageQueueLocks = new ArrayList<>();

    public GenericTransactionAdapter(XPayGenericTransactionService service) {
        this.service = service;
    }

    /**
     * Identity comparison against the front of the list, while dispatch removes by equals.
     */
    private synchronized boolean isQueueHeadOrEmpty(Object transaction) {
        return messageQueueLocks.isEmpty() || messageQueueLocks.get(0) == transaction;
    }

    @Override
    public ReceivedMessage request(Object transaction) {
        return isQueueHeadOrEmpty(transaction) ? service.pollMessage() : null;
    }

    @Override
    public void send(Object transaction) {
        synchronized (this) {
            // The newest lock goes to the front and becomes the reader: send(A) then send(B) gives
            // [B, A].
            messageQueueLocks.add(0, transaction);
        }
        Log2.verbose(logTag, "Adding '" + transaction + "' to messageQueueLocks");
    }

    @Override
    public boolean sendArp(byte[] message) throws SendArpTimeoutException {
        return service.write(message);
    }

    @Override
    public void reset() {
        service.clearMessages();
    }

    @Override
    public void dispatch(Object transaction) {
        synchronized (this) {
            // Drops only the first equal entry, so a transaction added twice stays locked after
            // one dispatch.
            messageQueueLocks.remove(transaction);
        }
        Log2.verbose(logTag, "Removing '" + transaction + "' from messageQueueLocks");
    }

    @Override
    public boolean hasNoMessages() {
        return service.hasNoMessages();
    }

    @Override
    public boolean isActive() {
        return service.isConnected();
    }

    @Override
    public void stop() {
        // Stops the service before clearing the locks; forgetDevice runs last.
        service.markStopped();
        service.stopConnectionLoop();
        synchronized (this) {
            messageQueueLocks.clear();
        }
        service.forgetDevice();
    }

    @Override
    public void start() {
        service.resetConnection();
    }

    @Override
    public boolean isReady() {
        return isActive();
    }

    @Override
    public void cancel() {
        //nothing to cancel for this service
    }

    @Override
    public void release() {
        //currently have no use case
    }

    @Override
    public String toString() {
        return logTag + " with [" + service + "]";
    }
}
