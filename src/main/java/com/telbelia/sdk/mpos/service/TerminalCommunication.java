package com.telbelia.sdk.mpos.service;

import com.telbelia.sdk.mpos.exception.SendArpTimeoutException;
import com.telbelia.sdk.mpos.model.ReceivedMessage;

/**
 * Link to the bound terminal service. This class calls start after connecting, isReady before
 * requests, and stop before dropping it.
 */
public interface TerminalCommunication {

    void start();

    void stop();

    void release();

    boolean isReady();

    void dispatch(Object message);

    void cancel();

    void reset();

    boolean isActive();

    boolean hasNoMessages();

    void send(Object message);

    boolean sendArp(byte[] message) throws SendArpTimeoutException;

    ReceivedMessage request(Object message);

}
