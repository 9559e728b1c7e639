package com.telbelia.mpos.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * The state of the device's Bluetooth adapter and of a remote device.
 */
public final class BluetoothUtils {

    private BluetoothUtils() {
    }

    public static boolean isBluetoothAvailable() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isPaired(BluetoothDevice device) {
        try {
            return device.getBondState() == BluetoothDevice.BOND_BONDED;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * The device's name, or its address when the name is unknown or may not be read.
     */
    public static String getDeviceName(BluetoothDevice device) {
        String name = null;
        try {
            name = device.getName();
        } catch (SecurityException e) {
            // BLUETOOTH_CONNECT not granted: fall back to the address
        }
        return name == null || name.isEmpty() ? device.getAddress() : name;
    }
}
