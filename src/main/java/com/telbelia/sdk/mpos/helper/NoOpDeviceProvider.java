/*
 * Provider that finds and activates nothing. getDevices returns a new empty set on each call, and
 * activate always returns false without saving anything.
 */
package com.telbelia.sdk.mpos.helper;

import android.content.Context;

import com.telbelia.sdk.mpos.model.BluetoothDeviceInfo;

import java.util.HashSet;
import java.util.Set;

public class NoOpDeviceProvider implements ExternalDeviceProvider {

    private static NoOpDeviceProvider instance;
    private static final String TAG = NoOpDeviceProvider.class.getSimpleName();

    public static NoOpDeviceProvider getInstance() {
        if (instance == null) {
            instance = new NoOpDeviceProvider();
        }
        return instance;
    }

    @Override
    public Set<BluetoothDeviceInfo> getDevices(Context context) {
        return new HashSet<>();
    }

    @Override
    public boolean activate(Context context, int deviceHash, String address) {
        return false;
    }
}
