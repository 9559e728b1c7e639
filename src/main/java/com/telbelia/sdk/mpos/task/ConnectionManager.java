package com.telbelia.sdk.mpos.task;

import android.net.ConnectivityManager;

import com.telbelia.sdk.mpos.bus.BusProvider;
import com.telbelia.sdk.mpos.bus.event.device.PayloadEvent;
import com.telbelia.sdk.mpos.model.HostSenderUrl;
import com.telbelia.sdk.mpos.model.XPayHostSettings;
import com.telbelia.sdk.mpos.util.Log2;

/**
 * Manager implementation for {@link CommunicationThread}.
 */
public class ConnectionManager implements MessageListener {

    private final String tag = Log2.tagOf(ConnectionManager.class);

    private final XPayHostSettings addresses;
    private final Object listenerLock = new Object();
    private final ConnectivityManager connectivityManager;
    /**
     * Holds at most one listener, and all access goes through listenerLock.
     */
    private MessageListener listener;

    private CommunicationThread communicationThread;

    /**
     * Constructs new instance.
     *
     * @param addresses           remote host configuration
     * @param connectivityManager {@link ConnectivityManager}
     */
    public ConnectionManager(XPayHostSettings addresses, ConnectivityManager connectivityManager) {
        if (addresses == null) {
            throw new NullPointerException("addresses == null");
        }
        if (connectivityManager == null) {
            throw new NullPointerException("connectivityManager == null");
        }
        this.addresses = addresses;
        this.connectivityManager = connectivityManager;
    }

    /**
     * Getter for current {@link CommunicationThread}.
     *
     * @return current {@link CommunicationThread}
     */
    public CommunicationThread getCommunicationThread() {
        return communicationThread;
    }

    /**
     * Creates a new communication thread associated with this manager.
     *
     * @param usePrimaryUrl in case set to true, primary server will be used, otherwise backup server will be used if one exists
     *
     * @return created instance of {@link CommunicationThread}
     */
    public CommunicationThread connect(boolean usePrimaryUrl) {
        // Asking for the backup without one configured silently falls back to the primary URL.
        if (!usePrimaryUrl) {
            if (!addresses.hasBackupUrl()) {
                Log2.verbose(tag, "Requested backup address but no such address exists. The primary one will be used");
                usePrimaryUrl = true;
            }
        }

        HostSenderUrl hostSenderUrl = addresses.getUrl(usePrimaryUrl);
        // Announces the chosen host on the bus before the thread for it is created.
        BusProvider.getBus().post(new PayloadEvent(hostSenderUrl));
        // Each call replaces the stored thread; the previous one is only dropped from this field,
        // not touched here.
        communicationThread = new CommunicationThread(this, connectivityManager, hostSenderUrl.address, hostSenderUrl.port,
                hostSenderUrl.tls, hostSenderUrl.environment);
        return communicationThread;
    }

    /**
     * Sets up message listener.
     *
     * @param listener listener to be notified about message
     */
    public void setListener(MessageListener listener) {
        synchronized (listenerLock) {
            this.listener = listener;
        }
    }

    @Override
    public void onMessage(byte[] message) {
        // The lock is held during delivery, so setListener and removeListener wait until the
        // current listener returns.
        synchronized (listenerLock) {
            if (listener != null) {
                listener.onMessage(message);
            }
        }
    }

    /**
     * Unregisters passed listener.
     *
     * @param listener listener to be unregistered
     */
    public void removeListener(MessageListener listener) {
        synchronized (listenerLock) {
            // Compared by identity. Removing any listener other than the current one throws,
            // including when none is set.
            if (this.listener == listener) {
                this.listener = null;
            } else {
                throw new IllegalArgumentException("Current listener is not listener passed by argument");
            }
        }
    }
}
