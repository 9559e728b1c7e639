/*
 * Singleton that runs service discovery for one fixed service type on behalf of two clients, the
 * app and the SDK service, and turns the results into bus events. Discovery starts on a client's
 * request when not already active, and stops when the last client leaves. Each found service is
 * cached by name and queued for resolution. A resolved device is published once per name to the
 * app as DeviceFoundEvent, and as a DeviceEvent to the service client on every resolve.
 */
package com.telbelia.sdk.mpos.mdns;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import com.telbelia.sdk.mpos.bus.BusProvider;
import com.telbelia.sdk.mpos.model.LanDeviceInfo;
import com.telbelia.sdk.mpos.util.Log2;
import com.telbelia.sdk.mpos.util.arp.ArpUtils;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

public class XPayNsdManager implements NsdDeviceListener, DiscoveryObserver {

    private final static String TAG = "XPayNsdManager";
    private final static String SERVICE_TYPE = "_terminals._tcp";
    private final static String SN = "SN";
    private final static String TID = "TID";
    private final static String ALIAS = "ALIAS";
    private final static String IP = "IP";
    /**
     * Registered clients, each at most once. Access is guarded by synchronizing on the list.
     */
    private final List<NsdClient> clients = new LinkedList<>();
    /**
     * Every service currently seen, keyed by name. An entry is removed when the service is lost.
     */
    private final Map<String, NsdDevice> discoveredDevices = new ConcurrentHashMap<>();
    /**
     * Devices already published to the app, keyed by service name. It blocks duplicate
     * DeviceFoundEvents and is cleared when the app client stops.
     */
    private final Map<String, NsdDevice> resolvedDevices = new ConcurrentHashMap<>();
    private final NsdDiscoveryListener discoveryListener;
    private final ResolveQueue resolveQueue;
    private static XPayNsdManager instance;
    private Timer discoveryTimer;

    /**
     * Builds a device from the service info, including the
     * SN, TID, ALIAS and IP attributes when available.
     */
    static NsdDevice fromServiceInfo(NsdServiceInfo service) {
        NsdDevice device = new NsdDevice(service.getServiceName());
        InetAddress address = service.getHost();
        int port = service.getPort();

        // Address and port are set only together, so a device lacking either keeps both null.
        if (address != null && port != 0) {
            device.setAddress(address.getHostAddress());
            device.setPort(port);
        }
        // Attributes are read only on API 21 and later. Below that, SN, TID, ALIAS and IP stay
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Map<String, byte[]> attributes = service.getAttributes();
            for (Map.Entry<String, byte[]> each : attributes.entrySet()) {
                String key = each.getKey();
                if (SN.equals(key)) {
                    device.setSn(ArpUtils.decodeText(each.getValue()));
                } else if (TID.equals(key)) {
                    device.setTid(ArpUtils.decodeText(each.getValue()));
                } else if (ALIAS.equals(key)) {
                    device.setAlias(ArpUtils.decodeText(each.getValue()));
                } else if (IP.equals(key)) {
                    device.setIp(ArpUtils.decodeText(each.getValue()));
                }
            }
        }
        return device;
    }

    public static DiscoveryObserver getInstance(Context context) {
        if (instance == null) {
            instance = new XPayNsdManager(context.getApplicationContext());
        }
        return instance;
    }

    private XPayNsdManager(Context context) {
        NsdManager nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        discoveryListener = new NsdDiscoveryListener(nsdManager);
        resolveQueue = new ResolveQueue(context, nsdManager);
    }

    /**
     * On a name match, queues a fresh resolve and returns true. Otherwise it returns false, which
     * startDiscovery passes back.
     */
    private boolean resolveStoredDevice(String discoveryName) {
        for (Map.Entry<String, NsdDevice> each : discoveredDevices.entrySet()) {
            NsdDevice nsdDevice = each.getValue();
            if (nsdDevice.getServiceName().equals(discoveryName)) {
                resolveDevice(nsdDevice.getServiceName());
                return true;
            }
        }
        return false;
    }

    private void addClient(NsdClient client) {
        synchronized (clients) {
            if (!clients.contains(client)) {
                clients.add(client);
            }
        }
    }

    private void resolveDevice(String serviceName) {
        resolveService(serviceName, new ResolveCallback() {
            @Override
            public void onResolved(NsdDevice device) {
                Log2.debug(TAG, "Device resolved " + device.toString());
                // The app gets a DeviceFoundEvent only the first time a name resolves while it is
                // a client. The service client gets a DeviceEvent on every resolve. For example,
                // with both clients registered, a second resolve of the same name posts only the
                // DeviceEvent.
                synchronized (clients) {
                    // Publish immediate
                    if (clients.contains(NsdClient.APP) && !resolvedDevices.containsKey(device.getServiceName())) {
                        resolvedDevices.put(device.getServiceName(), device);
                        publishDevice(device);
                    }
                    if (clients.contains(NsdClient.SERVICE)) {
                        BusProvider.getBus().post(new DeviceEvent(device.getServiceName(), device));
                    }
                }
            }

            @Override
            public void onResolveFailed(String serviceName, int errorCode) {
                Log2.error(TAG, serviceName + " device resolve failed. Error code " + errorCode);
                // Failures are posted as DeviceEvent whichever clients are registered.
                BusProvider.getBus().post(new DeviceEvent(serviceName, errorCode));
            }
        });
    }

    private void publishResolvedDevices() {
        for (Map.Entry<String, NsdDevice> each : resolvedDevices.entrySet()) {
            NsdDevice nsdDevice = each.getValue();
            publishDevice(nsdDevice);
        }
    }

    private void publishDevice(NsdDevice nsdDevice) {
        // Falls back to the service name when no ALIAS was advertised.
        String alias = nsdDevice.getAlias() != null ? nsdDevice.getAlias() : nsdDevice.getServiceName();

        LanDeviceInfo deviceInfo = new LanDeviceInfo(
                alias,
                nsdDevice.getAddress(),
                nsdDevice.getPort(),
                nsdDevice.getServiceName(),
                nsdDevice.getTid(),
                nsdDevice.getSn());
        BusProvider.getBus().post(new DeviceFoundEvent(deviceInfo));
    }

    private void resolveUnresolvedDevices() {
        for (Map.Entry<String, NsdDevice> each : discoveredDevices.entrySet()) {
            NsdDevice unresolvedDevice = each.getValue();
            if (!resolvedDevices.containsKey(unresolvedDevice.getServiceName())) {
                resolveDevice(unresolvedDevice.getServiceName());
            }
        }
    }

    private void startNsdDiscovery() {
        discoveryListener.startDiscovery(SERVICE_TYPE, this);
    }

    private boolean isNotDiscovering() {
        return !discoveryListener.isActive();
    }

    private void cancelTimer() {
        if (discoveryTimer != null) {
            discoveryTimer.cancel();
            discoveryTimer = null;
        }
    }

    @Override
    public void onDiscoveryStarted() {
        // Nothing
    }

    @Override
    public void onDiscoveryFailed(int errorCode) {
        Log2.error(TAG, "Finding devices on the network failed. Error code " + errorCode);

        // Stop the discovery
        if (clients.contains(NsdClient.APP) && clients.contains(NsdClient.SERVICE)) {
            // With both clients registered, the service client is removed first. The next call
            // then removes the app, which empties the list, stops discovery and runs the app
            // cleanup.
            stopDiscovery(NsdClient.SERVICE);
        }
        NsdClient client = clients.contains(NsdClient.APP) ? NsdClient.APP : NsdClient.SERVICE;
        stopDiscovery(client);
    }

    @Override
    public void onDeviceFound(NsdDevice device) {
        Log2.debug(TAG, "Device found " + device.getServiceName());

        // Cached even with no client registered, so a later startDiscovery can resolve it from the
        // cache.
        discoveredDevices.put(device.getServiceName(), device);

        // Only resolve if there are still clients and the device
        // was not already resolved for the APP.
        synchronized (clients) {
            if (clients.size() == 0) {
                return;
            }
            // Skips names the app already received. The service client gets no fresh resolve in
            // that case either.
            if (clients.contains(NsdClient.APP) && resolvedDevices.containsKey(device.getServiceName())) {
                return;
            }
        }
        resolveDevice(device.getServiceName());
    }

    @Override
    public void onDeviceLost(NsdDevice device) {
        // Only drops the cache entry. A device already published stays in resolvedDevices.
        discoveredDevices.remove(device.getServiceName());
    }

    /**
     * Stops the current discovery of available devices.
     *
     * @param client indicating the request
     */
    @Override
    public void stopDiscovery(NsdClient client) {
        Log2.debug(TAG, "Discovery device stopped");
        synchronized (clients) {
            clients.remove(client);
            // Passing null detaches the listener, so discovery events arriving later are ignored.
            if (clients.size() == 0) {
                discoveryListener.stopDiscovery(null);
            }
        }
        // App cleanup runs even while the service client keeps discovery going. The next app start
        // therefore resolves and publishes every cached device again.
        if (NsdClient.APP == client) {
            cancelTimer();
            resolvedDevices.clear();

            BusProvider.getBus().post(new DiscoveryStoppedEvent());
        }
    }

    public void resolveService(String serviceName, ResolveCallback listener) {
        // A bare info with only name and type is enough to identify the service for a resolve.
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(serviceName);
        serviceInfo.setServiceType(SERVICE_TYPE);
        resolveQueue.enqueue(serviceInfo, listener);
    }

    @Override
    public boolean startDiscovery(NsdClient client, String discoveryName) {
        Log2.debug(TAG, "Discovery " + discoveryName + " started");
        addClient(client);
        // The first start launches discovery and returns true. Devices then arrive through
        // onDeviceFound.
        if (isNotDiscovering()) {
            startNsdDiscovery();
            return true;
        } else {
            // Already discovering: the app first gets every device published so far, then cached
            // names not yet published are queued for resolution.
            if (NsdClient.APP.equals(client)) {
                // Publish resolved devices
                publishResolvedDevices();
                // Resolve non-resolved devices
                resolveUnresolvedDevices();
                return true;
            } else if (NsdClient.SERVICE.equals(client)) {
                // Resolve the requested device again if it was discovered before
                if (!isResolving()) {
                    // The service client re-resolves its named device only when the queue is idle.
                    // It gets false if a resolve is pending or the name was never discovered.
                    return resolveStoredDevice(discoveryName);
                }
            }
        }
        return false;
    }

    public enum NsdClient {
        APP, SERVICE
    }

    /**
     * @return whether or not the resolve queue has items
     */
    public boolean isResolving() {
        // True while a request is queued or in flight, since the head stays queued until its
        // result is delivered.
        return !resolveQueue.isEmpty();
    }

}
