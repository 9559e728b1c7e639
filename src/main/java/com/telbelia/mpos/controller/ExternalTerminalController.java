/*
 * Starts the SDK service for the external payment terminal whose type and Bluetooth address are
 * stored in the app preferences, and holds a wake lock while a transaction with that terminal
 * runs. startTerminalService checks the serviceStarted flag and the readiness feature flag, reads
 * the device type, touches the ExternalDeviceMonitor singleton and hands over to connectDevice.
 * connectDevice validates the stored address and passes a BluetoothDeviceInfo to activateDevice,
 * which stores the SDK's boolean result in serviceStarted, so a false result lets a later
 * startTerminalService call try again. setKeepAwake is separate from that path and only toggles
 * the WakeLockHolder.
 */
package com.telbelia.mpos.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.core.FeatureFlags;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPaySdk;
import com.telbelia.sdk.mpos.model.BluetoothDeviceInfo;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.Locale;

/**
 * The controller to manage stuff related to external payment terminals.
 */
public class ExternalTerminalController {

    private static final String TAG = ExternalTerminalController.class.getSimpleName();

    /**
     * Created lazily in getInstance; the private constructor makes getInstance the only way to
     * obtain the controller.
     */
    private static ExternalTerminalController instance;

    private boolean keepAwake;
    /**
     * Set only from the SDK's activateDevice result; once true, startTerminalService does no
     * further work.
     */
    private boolean serviceStarted;

    /**
     * Built once with the singleton, so every transaction shares this one lock tag.
     */
    private final WakeLockHolder wakeLock = new WakeLockHolder(SmartPosApp.getContext(), "TerminalWakeLock");

    private ExternalTerminalController() {
    }

    public static ExternalTerminalController getInstance() {
        if (instance == null) {
            instance = new ExternalTerminalController();
        }
        return instance;
    }

    private void connectDevice(XPayExternalDevice externalDevice) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String deviceAddress = AppPreferences.getInstance().getIcmpDeviceAddress();
        if (deviceAddress != null) {
            // checkBluetoothAddress accepts only upper-case hex digits, and the fixed locale keeps
            // the case mapping independent of the device language.
            deviceAddress = deviceAddress.toUpperCase(Locale.US);
        }
        // A missing adapter, a missing address or a malformed one returns without touching
        // serviceStarted, so the next startTerminalService call tries again.
        if (bluetoothAdapter == null || deviceAddress == null
                || !BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            Log2.debug(TAG, "Starting terminal service skipped because Bluetooth or the terminal address is unavailable");
            return;
        }
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
        activateDevice(new BluetoothDeviceInfo(bluetoothDevice, externalDevice));
    }

    /**
     * Activates the terminal in the SDK. Once it is active, startTerminalService does not start it
     * again, which would drop its link.
     */
    public boolean activateDevice(BluetoothDeviceInfo bluetoothDeviceInfo) {
        // The result is stored even when false, so a failed activation clears an earlier true
        // value.
        serviceStarted = XPaySdk.getInstance().activateDevice(SmartPosApp.getContext(), bluetoothDeviceInfo,
                SmartPosApp.getInstance().getHostConnection());
        return serviceStarted;
    }

    public void setKeepAwake(boolean keepAwake) {
        // Calls that repeat the current value return early, so each acquire is paired with exactly
        // one release.
        if (this.keepAwake == keepAwake) {
            return;
        }

        if (keepAwake) {
            Log2.verbose(TAG, "Processing transaction with external terminal -- acquiring wakelock to prevent Android from sleeping");
            wakeLock.acquire();
        } else {
            Log2.verbose(TAG, "Transaction finished -- lets allow Android to fall asleep to save the battery");
            wakeLock.release();
        }
        this.keepAwake = keepAwake;
    }

    public boolean isKeepAwake() {
        return keepAwake;
    }

    public void startTerminalService() {
        if (!serviceStarted && FeatureFlags.isReadyForTransactions()) {
            XPayExternalDevice externalDevice = AppPreferences.getInstance().getExternalDeviceType();
            if (externalDevice != null) {
                // ensures the external device monitor instance exists
                ExternalDeviceMonitor.getInstance();
                Log2.debug(TAG, "Starting service for external device " + externalDevice);
                connectDevice(externalDevice);
            }
        } else {
            // Logged both when the service is already started and when transactions are not ready;
            // a null device type logs nothing.
            Log2.verbose(TAG, "Starting terminal service skipped because " + (serviceStarted ?
                    "it is already started." : "card payment is not enabled"));
        }
    }
}
