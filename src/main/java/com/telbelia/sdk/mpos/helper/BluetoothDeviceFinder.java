/*
 * Base for the per-model terminal helpers. It lists already paired Bluetooth devices whose name
 * starts with a model prefix, tags each with the given device type, and saves a chosen device
 * through the transaction service. Subclasses supply the prefix and type from their getDevices and
 * activate methods.
 */
package com.telbelia.sdk.mpos.helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.model.BluetoothDeviceInfo;
import com.telbelia.sdk.mpos.service.XPayGenericTransactionService;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.HashSet;
import java.util.Set;

abstract class BluetoothDeviceFinder implements ExternalDeviceProvider {

    private static final String TAG = Log2.shortTagOf(BluetoothDeviceFinder.class);

    /**
     * Returns an empty set when there is no Bluetooth adapter or the bonded set is null. Devices
     * with a null or empty name are skipped, and the prefix match is case-sensitive.
     */
    Set<BluetoothDeviceInfo> findBondedDevices(String prefix, XPayExternalDevice xPayExternalDevice) {

        Set<BluetoothDeviceInfo> bluetoothDeviceInfoSet = new HashSet<>();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if (bondedDevices != null) {
                for (BluetoothDevice bd : bondedDevices) {
                    if (bd.getName() != null && !bd.getName().isEmpty() && bd.getName().startsWith(prefix)) {
                        bluetoothDeviceInfoSet.add(new BluetoothDeviceInfo(bd, xPayExternalDevice));
                    }
                }
            }
        }

        return bluetoothDeviceInfoSet;
    }

    /**
     * Subclasses call this four-argument form from their three-argument activate. The boolean
     * comes straight from saveDevice.
     */
    boolean activate(Context context, int deviceHash, String address, XPayExternalDevice externalDevice) {
        return XPayGenericTransactionService.saveDevice(context, deviceHash, address, externalDevice);
    }
}
