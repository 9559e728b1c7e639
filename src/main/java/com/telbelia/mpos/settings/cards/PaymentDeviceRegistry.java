package com.telbelia.mpos.settings.cards;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.util.BluetoothUtils;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.model.d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class PaymentDeviceRegistry {

    /**
     * Orders by b(), with a() breaking ties.
     */
    private static final Comparator<? super d> DEVICE_ORDER = new Comparator<d>() {

        public int compareDevices(final d lhs, final d rhs) {
            int result = lhs.b().compareTo(rhs.b());
            if (result == 0) {
                result = lhs.a().compareTo(rhs.a());
            }
            return result;
        }

        @Override
        public int compare(final d lhs, final d rhs) {
            return compareDevices(lhs, rhs);
        }

    };

    /**
     * Returns the address itself when Bluetooth is unavailable, and null when no listed device
     * matches case-insensitively and is bonded.
     */
    public static String resolveDeviceName(final String address) {
        if (!BluetoothUtils.isBluetoothAvailable()) return address;
        String name = null;
        for (d device : getDevices()) {
            if (device.a().equalsIgnoreCase(address) &&
                    BluetoothAdapter.checkBluetoothAddress(address) &&
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address.toUpperCase(Locale.US)).getBondState() == BluetoothDevice.BOND_BONDED) {
                name = device.b();
                break;
            }
        }
        return name;
    }

    private static void addExternalDevices(final ArrayList<d> devices) {
        // Without this flag the list stays empty and hasDevices() is false.
        if (!SettingsFlags.supportsJellyBean) {
            return;
        }
        devices.addAll(com.telbelia.sdk.mpos.b_2.a().a(SmartPosApp.getContext(), XPayExternalDevice.MP_CASTLES));
    }

    /**
     * Queries the devices anew on each call.
     */
    public static boolean hasDevices() {
        return getDevices().size() > 0;
    }

    /**
     * @return sorted list of the available payment devices
     */
    static List<d> getDevices() {
        // Built fresh on every call, so each caller gets its own sorted list.
        ArrayList<d> bluetoothDevices = new ArrayList<>();

        addExternalDevices(bluetoothDevices);

        //sort devices list for UI
        Collections.sort(bluetoothDevices, DEVICE_ORDER);

        return bluetoothDevices;
    }
}
