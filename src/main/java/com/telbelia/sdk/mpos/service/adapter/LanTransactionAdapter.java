/*
 * Gives terminal access over XPayLanTransactionService with the same lock-based reading as the
 * generic adapter: the newest lock holder, or any caller when no lock exists, receives service
 * messages through request. Access to the lock list is guarded by the list's own monitor rather
 * than the adapter's. start begins discovery through the service when needed, and stop shuts the
 * LAN side down, drops every lock and clears the saved device.
 */
package com.telbelia.sdk.mpos.service.adapter;

import com.telbelia.sdk.mpos.exception.SendArpTimeoutException;
import com.telbelia.sdk.mpos.model.ReceivedMessage;
import com.telbelia.sdk.mpos.service.TerminalCommunication;
import com.telbelia.sdk.mpos.service.XPayLanTransactionService;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.ArrayList;
import java.util.List;

/**
 * Terminal communication backed by {@link XPayLanTransactionService}.
 */
public class LanTransactionAdapter implements TerminalCommunication {

    private final XPayLanTransactionService service;
    private final String logTag = Log2.tagOf(LanTransactionAdapter.class);
    private final List<Object> messageQueueLocks = new ArrayList<>();

    public LanTransactionAdapter(XPayLanTransactionService service) {
        // Rejected up front because every method delegates to the service.
        if (service == null) {
            throw new IllegalArgumentException("service == null");
        }
        this.service = service;
    }

    private boolean isQueueHeadOrEmpty(Object transaction) {
        synchronized (messageQueueLocks) {
            // Identity comparison against the front of the list: with [B, A], request(A) returns
            // null until B is dispatched.
            return messageQueueLocks.isEmpty() || messageQueueLocks.get(0) == transaction;
        }
    }

    @Override
    public ReceivedMessage request(Object transaction) {
        return isQueueHeadOrEmpty(transaction) ? service.pollMessage() : null;
    }

    @Override
    public synchronized void send(Object transaction) {
        synchronized (messageQueueLocks) {
            messageQueueLocks.add(0, transaction);
        }
        Log2.verbose(logTag, "Adding '" + transaction + "' to messageQueueLocks");
    }

    @Override
    public boolean sendArp(byte[] message) throws SendArpTimeoutException {
        return service.sendData(message);
    }

    @Override
    public void reset() {
        service.clearMessages();
    }

    @Override
    public void dispatch(Object transaction) {
        synchronized (messageQueueLocks) {
            // Drops only the first equal entry.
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
        // isActive and isReady ask the service different questions: whether it is online and
        // whether it is ready.
        return service.isOnline();
    }

    @Override
    public void stop() {
        Log2.debug(logTag, "Stop LAN service");
        service.shutdownLan();
        synchronized (messageQueueLocks) {
            messageQueueLocks.clear();
        }
        service.clearSavedDevice();
    }

    @Override
    public void start() {
        service.startDiscoveryIfNeeded();
    }

    @Override
    public boolean isReady() {
        return service.isReady();
    }

    /**
     * Clears queued messages, cancels the service task and drops every lock. release() restarts
     * the task with startTask.
     */
    @Override
    public void cancel() {
        service.clearMessages();
        service.cancelTask();
        synchronized (messageQueueLocks) {
            messageQueueLocks.clear();
        }
    }

    @Override
    public void release() {
        service.startTask();
    }

    @Override
    public String toString() {
        return logTag + " with [" + service + "]";
    }
}
