/*
 * Connects BaseForwardedAdapter to XPayGenericTransactionService: terminal writes, message
 * polling, message counts and connection state all go to the service. The constructor registers
 * the adapter as a service observer, so service notifications reach update and may start
 * background processing.
 */
package com.telbelia.sdk.mpos.service.adapter;

import com.telbelia.sdk.mpos.exception.SendArpTimeoutException;
import com.telbelia.sdk.mpos.model.ReceivedMessage;
import com.telbelia.sdk.mpos.service.XPayGenericTransactionService;
import com.telbelia.sdk.mpos.task.ConnectionManager;

/**
 * Forwarded adapter talking to the terminal through {@link XPayGenericTransactionService}.
 */
public class GenericForwardedAdapter extends BaseForwardedAdapter {

    private final XPayGenericTransactionService service;
    private final String logTag = GenericForwardedAdapter.class.getSimpleName() + "__";

    public GenericForwardedAdapter(ConnectionManager sender, XPayGenericTransactionService service) {
        super(sender);
        this.service = service;
        this.service.registerObserver(this);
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
    public boolean hasNoMessages() {
        return service.hasNoMessages();
    }

    @Override
    public boolean isActive() {
        return service.isConnected();
    }

    @Override
    public void stop() {
        service.markStopped();
        service.unregisterObserver(this);
        service.stopConnectionLoop();
        super.stop();
        service.forgetDevice();
    }

    @Override
    public void start() {
        service.resetConnection();
    }

    @Override
    public boolean isReady() {
        // Readiness is the same as the service reporting a connection.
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

    @Override
    protected ReceivedMessage createResponse() {
        return service.pollMessage();
    }
}
