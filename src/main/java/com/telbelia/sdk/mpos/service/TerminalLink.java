package com.telbelia.sdk.mpos.service;

import com.telbelia.sdk.mpos.service.adapter.SendResult;
import com.telbelia.sdk.mpos.task.ConnectionManager;

/**
 * Transport to a terminal that tracks a pending ACK, reports activity and sends raw bytes.
 */
public interface TerminalLink extends TerminalCommunication {

    boolean isAckPending();

    void setListener(ConnectionManager listener);

    boolean isActive();

    SendResult send(byte[] data);

    /**
     * Closes the host connection at the next host ACK or after a timeout; false when there is
     * no connection.
     */
    boolean scheduleDisconnect();
}
