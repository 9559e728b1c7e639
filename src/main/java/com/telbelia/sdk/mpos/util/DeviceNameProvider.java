/*
 * Returns the device address held by the SDK singleton, falling back to the default Bluetooth
 * adapter's name when that address is null or empty, and to an empty string when no adapter exists
 * or it is disabled.
 */
package com.telbelia.sdk.mpos.util;

import android.bluetooth.BluetoothAdapter;

import com.telbelia.sdk.mpos.XPaySdk;

public class DeviceNameProvider {

    private static final String TAG = Log2.tagOf(DeviceNameProvider.class);

    public static String getDeviceName() {
        String deviceId = XPaySdk.getInstance().getDeviceAddress();
        if (deviceId == null || deviceId.length() == 0) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                deviceId =  bluetoothAdapter.getName();
            } else {
                return "";
            }
        }
        return deviceId;
    }

}
