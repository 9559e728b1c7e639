package com.telbelia.sdk.mpos.task;

import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationType;
import com.telbelia.sdk.mpos.exception.SendArpTimeoutException;
import com.telbelia.sdk.mpos.model.ReceivedMessage;

/**
 * This interface represents abstraction over channel layer responsible for data exchange with remote host.
 */
public interface TransactionChannel {

    /**
     * Sends byte array to remote host.
     *
     * @param data data
     *
     * @return return true if send was successful, otherwise false
     *
     * @throws SendArpTimeoutException in case send is timeouted
     */
    boolean sendBytes(byte[] data) throws SendArpTimeoutException;

    /**
     * Sends object to remote host and waits for response.
     *
     * @param objectToSend object to send
     *
     * @return received message
     */
    ReceivedMessage exchange(Object objectToSend);

    /**
     * Sends confirmation to remote host using specified confirmation type.
     */
    void sendConfirmation(XPayConfirmationType type);
}
