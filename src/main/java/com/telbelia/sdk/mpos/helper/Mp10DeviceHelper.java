/*
 * Lists paired Bluetooth devices whose names begin with "EFT4-MP10-" as MP10 terminals and
 * activates a chosen one as MP10. The lazily created instance is also the one registered in
 * CompositeDeviceHelper.
 */
package com.telbelia.sdk.mpos.helper;

import android.content.Context;

import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.model.BluetoothDeviceInfo;

import java.util.Set;

public class Mp10DeviceHelper extends BluetoothDeviceFinder {

    private static Mp10DeviceHelper instance;

    public static Mp10DeviceHelper getInstance() {
        if (instance == null) {
            instance = new Mp10DeviceHelper();
        }
        return instance;
    }

    @Override
    public Set<BluetoothDeviceInfo> getDevices(Context context) {
        return findBondedDevices("EFT4-MP10-", XPayExternalDevice.MP10);
    }

    @Override
    public boolean activate(Context context, int deviceHash, String address) {
        return activate(context, deviceHash, address, XPayExternalDevice.MP10);
    }
}
