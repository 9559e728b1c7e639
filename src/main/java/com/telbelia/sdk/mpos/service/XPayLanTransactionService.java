/*
 * Keeps a LAN connection to a payment terminal whose address, port, name and type are read from
 * the default shared preferences. A TerminalLanThread does the I/O. This service points it at the
 * saved address and restarts it when the preference under the hash key changes. For LAN_MDNS
 * devices without a known address, it runs network service discovery, whose DeviceEvent results
 * arrive on the bus and are saved back. The volatile ready flag gates the bus handler, the
 * preference handler and startTask. It is set in onCreate and cleared in shutdownLan and
 * onDestroy. State changes update bit flags in sdkState, which posts a snapshot on the bus each
 * time.
 */
package com.telbelia.sdk.mpos.service;

import static android.preference.PreferenceManager.getDefaultSharedPreferences;
import static com.telbelia.sdk.mpos.util.Log2.debug;
import static com.telbelia.sdk.mpos.util.Log2.shortTagOf;
import static com.telbelia.sdk.mpos.util.Log2.verbose;
import static com.telbelia.sdk.mpos.util.Log2.warn;
import static com.telbelia.sdk.mpos.util.CommonUtils.closeQuietly;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.bus.BusProvider;
import com.telbelia.sdk.mpos.exception.SendArpTimeoutException;
import com.telbelia.sdk.mpos.helper.ConnectivityNotificationHelper;
import com.telbelia.sdk.mpos.mdns.DeviceEvent;
import com.telbelia.sdk.mpos.mdns.NsdDevice;
import com.telbelia.sdk.mpos.mdns.XPayNsdManager;
import com.telbelia.sdk.mpos.mdns.XPayNsdManager.NsdClient;
import com.telbelia.sdk.mpos.model.ReceivedMessage;
import com.telbelia.sdk.mpos.task.TerminalLanThread;
import com.telbelia.sdk.mpos.task.TerminalLanThread.ConnectionListener;

import org.greenrobot.eventbus.Subscribe;

public class XPayLanTransactionService extends Service implements OnSharedPreferenceChangeListener, ConnectionListener {

    private static final String logTag = shortTagOf(XPayLanTransactionService.class);

    /**
     * Only a change under this key triggers a reconfigure in onSharedPreferenceChanged; the other
     * keys are just read at that point.
     */
    private static final String hashPrefKey = XPayLanTransactionService.class.getPackage().getName() + ".preference_device_lan_hash";
    private static final String addressPrefKey = XPayLanTransactionService.class.getPackage().getName() + ".preference_device_lan_address";
    private static final String portPrefKey = XPayLanTransactionService.class.getPackage().getName() + ".preference_device_lan_port";
    private static final String typePrefKey = XPayLanTransactionService.class.getPackage().getName() + ".preference_device_lan_type";
    private static final String namePrefKey = XPayLanTransactionService.class.getPackage().getName() + ".preference_device_lan_name";

    private final IBinder binder = new LocalBinder();
    private final TerminalLanThread connectionTask = new TerminalLanThread();
    private final SdkStateChanged sdkState = new SdkStateChanged();

    /**
     * Assigned in onCreate, and every getSaved method reads it, so those methods need onCreate to
     * have run first.
     */
    private SharedPreferences prefs;

    private boolean reconnecting = false;

    /**
     * Writes only address and port, not the hash key, so these writes never fire the reconfigure
     * path in onSharedPreferenceChanged. A null or non-positive port is stored as -1; for example,
     * port 0 becomes -1. commit writes synchronously and returns whether the write succeeded.
     */
    private static boolean saveCurrentDevice(Context context, NsdDevice device) {
        SharedPreferences prefs = getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        debug(logTag, "Setting current device to '" + device.toString() + "'");
        editor.putString(addressPrefKey, device.getAddress());
        editor.putInt(portPrefKey, device.getPort() != null && device.getPort() > 0 ? device.getPort() : -1);
        return editor.commit();
    }

    private boolean startDiscovery(String name) {
        // Network service discovery needs API 16; on older platforms nothing starts and false is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return XPayNsdManager.getInstance(this).startDiscovery(NsdClient.SERVICE, name);
        }
        return false;
    }

    private String getSavedAddress() {
        String address = prefs.getString(addressPrefKey, null);
        // An empty string counts as missing, so callers only need to test for null.
        return address != null && address.length() != 0 ? address : null;
    }

    private XPayExternalDevice getSavedType() {
        String typeName = prefs.getString(typePrefKey, null);
        if (typeName != null) {
            // valueOf throws IllegalArgumentException for a name with no matching constant. That
            // case and a missing value both give null, which callers treat as no type.
            try {
                return XPayExternalDevice.valueOf(typeName);
            } catch (IllegalArgumentException e) {
                warn(logTag, "No type with name '" + typeName + "' found. Returning LAN");
                return null;
            }
        } else {
            warn(logTag, "No type saved. Returning LAN");
            return null;
        }
    }

    private int getSavedPort() {
        int port = prefs.getInt(portPrefKey, -1);
        // Any stored value of 0 or below is reported as -1, the "no port" value the other methods
        // test for.
        return port > 0 ? port : -1;
    }

    private String getSavedName() {
        String name = prefs.getString(namePrefKey, null);
        return name != null && name.length() != 0 ? name : null;
    }

    private void stopDiscovery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            XPayNsdManager.getInstance(this).stopDiscovery(NsdClient.SERVICE);
        }
    }

    public void startDiscoveryIfNeeded() {
        // Bit 4 is set whether or not discovery actually starts.
        sdkState.addFlags(4);
        // Discovery runs only for LAN_MDNS devices whose endpoint is incomplete but whose name is
        // known to look them up by.
        if ((getSavedAddress() == null || getSavedPort() == -1) && getSavedName() != null &&
                XPayExternalDevice.LAN_MDNS.equals(getSavedType())) {
            startDiscovery(getSavedName());
        }
    }

    public boolean sendData(byte[] data) throws SendArpTimeoutException {
        return connectionTask.write(data);
    }

    public void clearSavedDevice() {
        // 12 is 4 | 8, so this clears the bits set by startDiscoveryIfNeeded and
        // onSharedPreferenceChanged.
        sdkState.removeFlags(12);
        SharedPreferences.Editor editor = getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.remove(namePrefKey);
        editor.remove(addressPrefKey);
        editor.remove(portPrefKey);
        editor.remove(typePrefKey);
        // Removing the hash key notifies onSharedPreferenceChanged. By then the type key is gone
        // too, so getSavedType returns null and the handler returns without touching the thread.
        editor.remove(hashPrefKey);
        editor.apply();
    }

    @Override
    public void onConnectionFailed(boolean connectionStatus) {
        // Restarts discovery only for LAN_MDNS devices, and only when the listener passes true.
        if (XPayExternalDevice.LAN_MDNS.equals(getSavedType()) && connectionStatus) {
            startDiscovery(getSavedName());
        }
    }

    @Override
    public void onConnectionStateChanged(boolean connectionStatus) {
        if (reconnecting != connectionStatus) {
            reconnecting = connectionStatus;
        }
    }

    public boolean hasNoMessages() {
        return connectionTask.isQueueEmpty();
    }

    public ReceivedMessage pollMessage() {
        return connectionTask.pollMessage();
    }

    public void clearMessages() {
        connectionTask.clearQueue();
    }

    public void cancelTask() {
        closeQuietly(connectionTask);
    }

    public void startTask() {
        // Skips starting when the service is not ready or the thread already runs, so repeated
        // calls do not start it twice.
        if (ready && !connectionTask.isRunning()) {
            connectionTask.start();
        }
    }

    public void shutdownLan() {
        // Cleared first so the bus and preference handlers ignore events while discovery and the
        // thread are torn down.
        ready = false;
        stopDiscovery();
        closeQuietly(connectionTask);
    }

    public boolean isOnline() {
        return ready && connectionTask.isConnected();
    }

    /**
     * Volatile because lifecycle methods write it while bus and preference callbacks, which may
     * run on other threads, read it.
     */
    private volatile boolean ready = false;

    public boolean isReady() {
        return ready;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 10 is 2 | 8; onDestroy later clears only bit 2.
        sdkState.addFlags(10);
        if (ConnectivityNotificationHelper.isEnabled()) {
            debug(logTag, "Starting foreground service");
            Notification notification = ConnectivityNotificationHelper.buildNotification(this, XPayExternalDeviceStatus.CONNECTED);
            // Runs in the foreground with this notification id only when the helper reports
            // notifications as enabled.
            startForeground(100002, notification);
        }
        // prefs must be assigned before ready is set and before the saved endpoint is read below.
        prefs = getDefaultSharedPreferences(getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
        ready = true;
        // Only a complete endpoint, an address with a positive port, is passed to the thread here.
        if (getSavedAddress() != null && getSavedPort() != -1) {
            connectionTask.setAddress(getSavedAddress(), getSavedPort());
        }
        connectionTask.setListener(this);
        // Registered last so bus events only arrive after prefs and the listener are in place.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        sdkState.removeFlags(2);
        // Cleared before unregistering, so callbacks already in flight return early.
        ready = false;
        connectionTask.setListener(null);
        BusProvider.getBus().unregister(this);
        verbose(logTag, "Called method onDestroy. Preparing for shutting service down.");
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        shutdownLan();
        super.onDestroy();
    }

    @Subscribe
    public void onInternalLanDeviceEvent(DeviceEvent event) {
        if (!ready) {
            return;
        }
        // Events for any name other than the saved one are ignored.
        if (getSavedName() != null && event.getName().equals(getSavedName())) {
            if (event.getErrorCode() == 0 && event.getDevice() != null) {
                NsdDevice device = event.getDevice();
                // Saves only a changed endpoint. For example, with a saved port of 8080, an event
                // for the same address on port 9000 differs and is saved and applied, while an
                // identical endpoint is ignored.
                if (device.getPort() != null && device.getAddress() != null &&
                        (!device.getAddress().equals(getSavedAddress()) || !device.getPort().equals(getSavedPort()))) {
                    saveCurrentDevice(this, device);
                    connectionTask.setAddress(device.getAddress(), device.getPort());
                }
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (!ready) {
            return;
        }
        if (hashPrefKey.equals(key)) {
            // With no valid saved type the change is ignored, and bit 8 stays as it was.
            XPayExternalDevice type = getSavedType();
            if (type == null) {
                return;
            }
            // Bit 8 is cleared while the thread is reconfigured and set again at the end.
            sdkState.removeFlags(8);
            String address = getSavedAddress();
            String name = getSavedName();
            int port = getSavedPort();
            // && binds tighter than ||, so this branch runs for a complete endpoint or for any
            // type other than LAN. A LAN device without an address or port goes to the else
            // branch.
            if (address != null && port != -1 || !XPayExternalDevice.LAN.equals(type)) {
                if (XPayExternalDevice.LAN_MDNS.equals(type)) {
                    verbose(logTag, "Find mDNS device " + name);
                    connectionTask.setAddress(address, port);
                    // The socket is restarted even when the address is null or the port is -1;
                    // discovery below can then supply the endpoint through
                    // onInternalLanDeviceEvent.
                    connectionTask.restartSocket(true);
                    // Address not known yet, look the device up by its name
                    if ((address == null || port == -1) && name != null) {
                        startDiscovery(name);
                    }
                } else {
                    // Types other than LAN_MDNS need no lookup, so any running discovery is
                    // stopped.
                    stopDiscovery();
                    debug(logTag, "Changed selected device to [" + type + " {" + address + "}] ");
                    connectionTask.setAddress(address, port);
                    connectionTask.restartSocket(true);
                }
            } else {
                // The incomplete endpoint is still handed to the thread, but the socket is not
                // restarted.
                connectionTask.setAddress(address, port);
                verbose(logTag, "onSharedPreferenceChanged triggered with key '" + key + "' but values has not been changed.");
            }
            sdkState.addFlags(8);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public String toString() {
        return "XPayLanTransactionService " + (isReady() ? "is" : "is not") + " ready to communication";
    }

    /**
     * Returned to clients that bind in the same process, so they can call the service's public
     * methods directly.
     */
    public class LocalBinder extends Binder {

        LocalBinder() {
        }

        /**
         * Return this instance of {@link XPayLanTransactionService}
         *
         * @return Instance of {@link XPayLanTransactionService} service
         */
        public XPayLanTransactionService getService() {
            return XPayLanTransactionService.this;
        }
    }

}
