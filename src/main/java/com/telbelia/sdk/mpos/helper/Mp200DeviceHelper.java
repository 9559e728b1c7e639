/*
 * Lists paired Bluetooth devices whose names begin with "MP200_" as MP200 terminals and activates
 * a chosen one as MP200. The lazily created instance is also the one registered in
 * CompositeDeviceHelper.
 */
package com.telbelia.sdk.mpos.helper;

import android.content.Context;

import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.model.BluetoothDeviceInfo;

import java.util.Set;

public class Mp200DeviceHelper extends BluetoothDeviceFinder {

    private static Mp200DeviceHelper instance;
    private static final String TAG = Mp200DeviceHelper.class.getSimpleName();

    public static Mp200DeviceHelper getInstance() {
        if (instance == null) {
            instance = new Mp200DeviceHelper();
        }
        return instance;
    }

    @Override
    public Set<BluetoothDeviceInfo> getDevices(Context context) {
        return findBondedDevices("MP200_", XPayExternalDevice.MP200);
    }

    @Override
    public boolean activate(Context context, int deviceHash, String address) {
        return activate(context, deviceHash, address, XPayExternalDevice.MP200);
    }
}
