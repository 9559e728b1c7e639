/*
 * Single SDK entry point, whose methods pass straight to ExternalDeviceManager and return its
 * results unchanged.
 */
package com.telbelia.sdk.mpos;

import android.content.Context;

import com.telbelia.sdk.mpos.model.BluetoothDeviceInfo;
import com.telbelia.sdk.mpos.model.ConnectivityNotification;
import com.telbelia.sdk.mpos.model.XPayHostSettings;

import java.util.Set;

public class XPaySdk extends ExternalDeviceManager {

    private static XPaySdk instance;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private XPaySdk() {
    }

    /**
     * Creates the instance on the first call. The field is read into a local and checked again
     * inside the lock, so concurrent first callers construct only one instance and later calls
     * skip locking.
     */
    public static XPaySdk getInstance() {
        XPaySdk localInstance = instance;
        if (localInstance == null) {
            synchronized (XPaySdk.class) {
                localInstance = instance;
                if (localInstance == null) instance = localInstance = new XPaySdk();
            }
        }
        return localInstance;
    }

    /**
     * Each override here and below only calls the superclass version.
     */
    @Override
    public Set<BluetoothDeviceInfo> findDevices(Context context, XPayExternalDevice externalDevice) {
        return super.findDevices(context, externalDevice);
    }

    @Override
    public void setConnectivityNotification(ConnectivityNotification notification) {
        super.setConnectivityNotification(notification);
    }

    @Override
    public void setNextMessageTimeout(Integer timeout) {
        super.setNextMessageTimeout(timeout);
    }

    @Override
    public boolean startService(Context context) {
        return super.startService(context);
    }

    @Override
    public boolean activateDevice(Context context, BluetoothDeviceInfo deviceInfo, XPayHostSettings xPayHostSettings) {
        return super.activateDevice(context, deviceInfo, xPayHostSettings);
    }

    @Override
    public boolean deactivateDevice() {
        return super.deactivateDevice();
    }

    @Override
    public boolean stopService(Context context) {
        return super.stopService(context);
    }

}
