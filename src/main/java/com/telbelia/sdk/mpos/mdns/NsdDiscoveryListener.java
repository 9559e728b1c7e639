package com.telbelia.sdk.mpos.mdns;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens for finding and losing services
 * on the network.
 * <p>
 * If the <NsdDeviceListener> is set to null, all events
 * will be ignored.
 */
class NsdDiscoveryListener implements NsdManager.DiscoveryListener {
    private final NsdManager nsdManager;
    private NsdDeviceListener listener = null;
    // Variables used to prevent overlapping discoveries on the system
    private AtomicBoolean started = new AtomicBoolean(false);
    private AtomicBoolean stopping = new AtomicBoolean(false);
    // Guarded by this: a stop not yet confirmed by the system, and a start waiting for it
    private boolean stopPending = false;
    private String pendingServiceType = null;

    NsdDiscoveryListener(NsdManager nsdManager) {
        this.nsdManager = nsdManager;
    }

    /**
     * The listener is swapped first, so with null any late events from the stopping discovery are
     * dropped.
     */
    void stopDiscovery(NsdDeviceListener listener) {
        synchronized (this) {
            this.listener = listener;
        }
        started.set(false);

        // getAndSet makes stopServiceDiscovery run at most once per discoverServices. NsdManager
        // rejects a listener it is not using.
        if (stopping.getAndSet(false)) {
            synchronized (this) {
                if (stopPending) {
                    // The earlier stop is still unconfirmed; drop the start waiting on it.
                    pendingServiceType = null;
                    return;
                }
                stopPending = true;
                nsdManager.stopServiceDiscovery(this);
            }
        }
    }

    void startDiscovery(String serviceType, NsdDeviceListener listener) {
        synchronized (this) {
            this.listener = listener;
        }
        // Set before the system confirms, so isActive is already true right after starting.
        started.set(true);

        // A second start while one is outstanding only swaps the listener. NsdManager refuses the
        // same listener twice.
        if (!stopping.getAndSet(true)) {
            synchronized (this) {
                // The listener stays registered until the system confirms a stop, so wait for it.
                if (stopPending) {
                    pendingServiceType = serviceType;
                    return;
                }
                nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, this);
            }
        }
    }

    boolean isActive() {
        return stopping.get() && started.get();
    }

    @Override
    public synchronized void onDiscoveryStarted(String regType) {
        NsdDeviceListener listener;
        synchronized (this) {
            listener = this.listener;
            started.set(true);
        }
        if (listener == null) {
            return;
        }
        listener.onDiscoveryStarted();
    }

    @Override
    public synchronized void onDiscoveryStopped(String serviceType) {
        // stopping stays as it is, so a stopped discovery still needs stopDiscovery before a new
        // start.
        finishStop();
    }

    private void finishStop() {
        stopPending = false;
        if (pendingServiceType == null) {
            started.set(false);
            return;
        }
        nsdManager.discoverServices(pendingServiceType, NsdManager.PROTOCOL_DNS_SD, this);
        pendingServiceType = null;
    }

    @Override
    public void onServiceFound(NsdServiceInfo info) {
        NsdDeviceListener listener;
        synchronized (this) {
            listener = this.listener;
        }
        if (listener == null) {
            return;
        }
        // A found service carries no host or port yet, so the device holds only its name until
        // resolved.
        listener.onDeviceFound(XPayNsdManager.fromServiceInfo(info));
    }

    @Override
    public void onServiceLost(NsdServiceInfo info) {
        NsdDeviceListener listener;
        synchronized (this) {
            listener = this.listener;
        }
        if (listener == null) {
            return;
        }
        listener.onDeviceLost(XPayNsdManager.fromServiceInfo(info));
    }

    @Override
    public synchronized void onStartDiscoveryFailed(String serviceType, int errorCode) {
        NsdDeviceListener listener;
        synchronized (this) {
            listener = this.listener;
            started.set(false);
            stopping.set(false);
            // The system drops the listener, so a stop sent meanwhile is never confirmed.
            stopPending = false;
            pendingServiceType = null;
        }
        if (listener == null) {
            return;
        }
        listener.onDiscoveryFailed(errorCode);
    }

    @Override
    public synchronized void onStopDiscoveryFailed(String serviceType, int errorCode) {
        finishStop();
    }

}
