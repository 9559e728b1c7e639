/*
 * Collects the payment devices that XPaySdk finds for the MP_CASTLES external device type and
 * sorts them by name, then by address. getDevices runs a fresh search on each call, and nothing is
 * cached between calls, so hasDevices and resolveDeviceName each search again. When
 * SettingsFlags.supportsJellyBean is false, no search is made and the list is empty.
 */
package com.telbelia.mpos.settings.cards;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.util.BluetoothUtils;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPaySdk;
import com.telbelia.sdk.mpos.model.BluetoothDeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class PaymentDeviceRegistry {

    /**
     * Orders by device name, with the address breaking ties.
     */
    private static final Comparator<? super BluetoothDeviceInfo> DEVICE_ORDER = new Comparator<BluetoothDeviceInfo>() {

        // String.compareTo is case-sensitive, so a device named "Reader" sorts before one named
        // "pos".
        public int compareDevices(final BluetoothDeviceInfo lhs, final BluetoothDeviceInfo rhs) {
            int result = lhs.getExternalDeviceName().compareTo(rhs.getExternalDeviceName());
            if (result == 0) {
                result = lhs.getAddress().compareTo(rhs.getAddress());
            }
            return result;
        }

        @Override
        public int compare(final BluetoothDeviceInfo lhs, final BluetoothDeviceInfo rhs) {
            return compareDevices(lhs, rhs);
        }

    };

    /**
     * Returns the address unchanged when Bluetooth is unavailable. Otherwise it returns the name
     * of the first listed device whose address matches case-insensitively and is currently bonded,
     * or null if none does. The address is upper-cased before the adapter calls because Android's
     * address check accepts only upper-case hex.
     */
    public static String resolveDeviceName(final String address) {
        if (!BluetoothUtils.isBluetoothAvailable()) return address;
        String name = null;
        for (BluetoothDeviceInfo device : getDevices()) {
            if (device.getAddress().equalsIgnoreCase(address) &&
                    BluetoothAdapter.checkBluetoothAddress(address.toUpperCase(Locale.US)) &&
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address.toUpperCase(Locale.US)).getBondState() == BluetoothDevice.BOND_BONDED) {
                name = device.getExternalDeviceName();
                break;
            }
        }
        return name;
    }

    /**
     * Appends to the given list rather than replacing it, and leaves the list untouched when the
     * flag is off.
     */
    private static void addExternalDevices(final ArrayList<BluetoothDeviceInfo> devices) {
        if (!SettingsFlags.supportsJellyBean) {
            return;
        }
        devices.addAll(XPaySdk.getInstance().findDevices(SmartPosApp.getContext(), XPayExternalDevice.MP_CASTLES));
    }

    /**
     * Runs a complete device search only to test whether the list is empty.
     */
    public static boolean hasDevices() {
        return getDevices().size() > 0;
    }

    /**
     * @return sorted list of the available payment devices
     */
    static List<BluetoothDeviceInfo> getDevices() {
        ArrayList<BluetoothDeviceInfo> bluetoothDevices = new ArrayList<>();

        addExternalDevices(bluetoothDevices);

        //sort devices list for UI
        Collections.sort(bluetoothDevices, DEVICE_ORDER);

        return bluetoothDevices;
    }
}
