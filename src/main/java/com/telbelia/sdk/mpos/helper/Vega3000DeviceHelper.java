/*
 * Lists paired Bluetooth devices whose names begin with "V3000_" as VEGA3000 terminals and
 * activates a chosen one as VEGA3000. The lazily created instance is also the one registered in
 * CompositeDeviceHelper.
 */
package com.telbelia.sdk.mpos.helper;

import android.content.Context;

import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.model.BluetoothDeviceInfo;

import java.util.Set;

public class Vega3000DeviceHelper extends BluetoothDeviceFinder {

    private static Vega3000DeviceHelper instance;

    private static final String TAG = Vega3000DeviceHelper.class.getSimpleName();

    public static Vega3000DeviceHelper getInstance() {
        if (instance == null) {
            instance = new Vega3000DeviceHelper();
        }
        return instance;
    }

    @Override
    public Set<BluetoothDeviceInfo> getDevices(Context context) {
        return findBondedDevices("V3000_", XPayExternalDevice.VEGA3000);
    }

    @Override
    public boolean activate(Context context, int deviceHash, String address) {
        return activate(context, deviceHash, address, XPayExternalDevice.VEGA3000);
    }
}
