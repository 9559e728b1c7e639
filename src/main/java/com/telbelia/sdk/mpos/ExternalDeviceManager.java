/*
 * Maps each payment-terminal type to a provider object and uses it to find and activate terminals.
 * Providers sit in a static SparseArray keyed by the XPayExternalDevice ordinal, so findDevices
 * and activateDevice pick a provider from the device's enum constant. A successful activation
 * builds one TerminalTransactionService the first time and hands it the chosen device and host
 * settings, and deactivateDevice destroys that service. startService and stopService start and
 * stop the Android service XPayMasterpassTransactionService on their own. The class also holds
 * connectivity and timeout settings behind getters.
 */
package com.telbelia.sdk.mpos;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.telbelia.sdk.mpos.helper.CompositeDeviceHelper;
import com.telbelia.sdk.mpos.helper.ExternalDeviceProvider;
import com.telbelia.sdk.mpos.helper.IngenicoDeviceHelper;
import com.telbelia.sdk.mpos.helper.Mp10DeviceHelper;
import com.telbelia.sdk.mpos.helper.Mp200DeviceHelper;
import com.telbelia.sdk.mpos.helper.NoOpDeviceProvider;
import com.telbelia.sdk.mpos.helper.Vega3000DeviceHelper;
import com.telbelia.sdk.mpos.model.BluetoothDeviceInfo;
import com.telbelia.sdk.mpos.model.ConnectivityNotification;
import com.telbelia.sdk.mpos.model.XPayHostSettings;
import com.telbelia.sdk.mpos.service.TerminalTransactionService;
import com.telbelia.sdk.mpos.service.XPayMasterpassTransactionService;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.Set;

/**
 * Facilitates payment terminals management.
 */
class ExternalDeviceManager {

    private static final String logTag = XPaySdk.class.getSimpleName();
    /**
     * Static, so every ExternalDeviceManager instance shares it, and each constructor call writes
     * the same seven ordinal keys again. The initial capacity of 7 matches the number of puts in
     * the constructor.
     */
    private static final SparseArray<ExternalDeviceProvider> deviceHandlers = new SparseArray<>(7);

    private String deviceAddress;
    private ConnectivityNotification connectivityNotification;
    private TerminalTransactionService deviceService;
    /**
     * The timeouts are boxed Integers that start as null, meaning no value is set. A caller must
     * check for null before unboxing a getter's result.
     */
    private Integer acceptRequestTimeout = null, cardConfirmationTimeout = null, terminalInfoTimeout = null;
    private Integer signatureConfirmationTimeout = null, nextMessageTimeout = null, connectionTimeout = null;

    ExternalDeviceManager() {
        deviceHandlers.put(XPayExternalDevice.MP10.ordinal(), Mp10DeviceHelper.getInstance());
        deviceHandlers.put(XPayExternalDevice.MP200.ordinal(), Mp200DeviceHelper.getInstance());
        deviceHandlers.put(XPayExternalDevice.MP_CASTLES.ordinal(), CompositeDeviceHelper.getInstance());
        deviceHandlers.put(XPayExternalDevice.VEGA3000.ordinal(), Vega3000DeviceHelper.getInstance());
        deviceHandlers.put(XPayExternalDevice.INGENICO.ordinal(), IngenicoDeviceHelper.getInstance());
        deviceHandlers.put(XPayExternalDevice.LAN.ordinal(), NoOpDeviceProvider.getInstance());
        deviceHandlers.put(XPayExternalDevice.LAN_MDNS.ordinal(), NoOpDeviceProvider.getInstance());
        // The seven puts use distinct ordinals, so the size equals the enum's constant count only
        // when every constant has a provider. If a constant is added to XPayExternalDevice without
        // a put here, construction fails with IllegalStateException. LAN and LAN_MDNS share one
        // no-op provider but take separate keys.
        if (deviceHandlers.size() != XPayExternalDevice.values().length) {
            throw new IllegalStateException("Missing configuration for one or more payment terminals.");
        }
    }

    /**
     * The constructor's size check guarantees a provider for every enum constant, so get does not
     * return null here. The result set comes straight from that provider.
     */
    Set<BluetoothDeviceInfo> findDevices(Context context, XPayExternalDevice device) {
        return deviceHandlers.get(device.ordinal()).getDevices(context);
    }

    void setConnectivityNotification(ConnectivityNotification config) {
        connectivityNotification = config;
    }

    void setNextMessageTimeout(Integer timeout) {
        nextMessageTimeout = timeout;
    }

    boolean startService(Context context) {
        Intent serviceIntent = new Intent(context, XPayMasterpassTransactionService.class);
        // Context.startService returns null when no such service is found, which the next line
        // turns into false.
        ComponentName cn = context.startService(serviceIntent);
        boolean success = cn != null;

        Log2.debug(logTag, "Starting MasterCardMobile service. Starting was " + (success ? "successful" : "not successful"));

        return success;
    }

    boolean activateDevice(Context context, BluetoothDeviceInfo device, XPayHostSettings xPayHostSettings) {
        Log2.debug(logTag, "Starting external device service for " + device + " device with XPayHostSettings: " + xPayHostSettings);

        boolean isActivated  = false;
        // The address is upper-cased first because BluetoothAdapter.checkBluetoothAddress accepts
        // only uppercase hex. For example, "00:11:22:aa:bb:cc" becomes "00:11:22:AA:BB:CC" and
        // passes. An address that fails the check leaves isActivated false and the provider is
        // never called.
        String address = device.getAddress().toUpperCase();

        try {
            if (BluetoothAdapter.checkBluetoothAddress(address)) {
                // The device's hashCode is passed to the provider as an id. Only
                // IllegalStateException is caught, logged and turned into false; any other
                // exception reaches the caller.
                isActivated = deviceHandlers.get(device.getExternalDevice().ordinal()).activate(context, device.hashCode(), address);
            }
        } catch (IllegalStateException e) {
            Log2.error(logTag, "Cannot activate device " + device.getExternalDevice() + " with MAC " + address + ". " + e.getMessage());
        }

        if (isActivated) {
            if (deviceService == null) {
                // The application context is used so the service is not tied to the caller's
                // Activity or other short-lived context. Later activations reuse the same service
                // and only switch its device and settings.
                deviceService = new TerminalTransactionService(context.getApplicationContext());
            }
            deviceService.setExternalDevice(device, xPayHostSettings);
        }

        return isActivated;
    }

    /**
     * Returns true only when a service existed and was destroyed. Clearing the field makes the
     * next activateDevice build a fresh service.
     */
    boolean deactivateDevice() {
        if (deviceService != null) {
            Log2.debug(logTag, "Stopping external device service " + deviceService);
            deviceService.destroy();
            deviceService = null;

            return true;
        }

        return false;
    }

    boolean stopService(Context context) {
        Intent serviceIntent = new Intent(context, XPayMasterpassTransactionService.class);
        // Context.stopService returns false when the service was not running, so a second call in
        // a row reports failure.
        boolean success = context.stopService(serviceIntent);

        Log2.debug(logTag, "Stopping MasterCardMobile service. Stopping was " + (success ? "successful" : "not successful"));

        return success;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public ConnectivityNotification getConnectivityNotification() {
        return connectivityNotification;
    }

    public Integer getAcceptRequestTimeout() {
        return acceptRequestTimeout;
    }

    public Integer getCardConfirmationTimeout() {
        return cardConfirmationTimeout;
    }

    public Integer getTerminalInfoTimeout() {
        return terminalInfoTimeout;
    }

    public Integer getSignatureConfirmationTimeout() {
        return signatureConfirmationTimeout;
    }

    public Integer getNextMessageTimeout() {
        return nextMessageTimeout;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }
}
