/*
 * Lists paired Bluetooth devices whose names begin with "ingenico_" as INGENICO terminals and
 * activates a chosen one as that type. The single instance is created on the first getInstance
 * call, and it is not part of CompositeDeviceHelper.
 */
package com.telbelia.sdk.mpos.helper;

import android.content.Context;

import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.model.BluetoothDeviceInfo;

import java.util.Set;

public class IngenicoDeviceHelper extends BluetoothDeviceFinder {

    private static IngenicoDeviceHelper instance;
    private static final String TAG = IngenicoDeviceHelper.class.getSimpleName();

    public static IngenicoDeviceHelper getInstance() {
        if (instance == null) {
            instance = new IngenicoDeviceHelper();
        }
        return instance;
    }

    @Override
    public Set<BluetoothDeviceInfo> getDevices(Context context) {
        return findBondedDevices("ingenico_", XPayExternalDevice.INGENICO);
    }

    @Override
    public boolean activate(Context context, int deviceHash, String address) {
        return activate(context, deviceHash, address, XPayExternalDevice.INGENICO);
    }
}
