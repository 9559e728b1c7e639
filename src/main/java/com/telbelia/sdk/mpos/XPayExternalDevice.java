/*
 * Lists external device models, each with a number and a display name that toString returns.
 * detect compares an address case-insensitively with the devices known to three helpers. It checks
 * the helpers in a fixed order, so the first helper listing the address decides the model.
 */
package com.telbelia.sdk.mpos;

import android.content.Context;

import com.telbelia.sdk.mpos.helper.IngenicoDeviceHelper;
import com.telbelia.sdk.mpos.helper.Mp10DeviceHelper;
import com.telbelia.sdk.mpos.helper.Vega3000DeviceHelper;
import com.telbelia.sdk.mpos.model.BluetoothDeviceInfo;

public enum XPayExternalDevice {
    MP10(1, "Castles MP10"), MP200(2, "Castles MP200"), MP_CASTLES(3, "Castles MP10/MP200"), VEGA3000(4, "Castles Vega3000"),
    INGENICO(5, "Ingenico"), LAN(6, "LAN"), LAN_MDNS(7, "LAN mDNS");

    private final int value;
    private final String mName;

    XPayExternalDevice(int value, String name) {
        this.value = value;
        this.mName = name;
    }

    /**
     * Each helper is queried with the context. The address is dereferenced for every listed
     * device, so it must be non-null once any helper reports a device.
     */
    public static XPayExternalDevice detect(Context context, String address) {
        for (BluetoothDeviceInfo mp10Device : Mp10DeviceHelper.getInstance().getDevices(context)) {
            if (address.equalsIgnoreCase(mp10Device.getAddress())) {
                return MP10;
            }
        }

        for (BluetoothDeviceInfo vega3000Device : Vega3000DeviceHelper.getInstance().getDevices(context)) {
            if (address.equalsIgnoreCase(vega3000Device.getAddress())) {
                return VEGA3000;
            }
        }

        for (BluetoothDeviceInfo ingenicoDevice : IngenicoDeviceHelper.getInstance().getDevices(context)) {
            if (address.equalsIgnoreCase(ingenicoDevice.getAddress())) {
                return INGENICO;
            }
        }

        // unknown addresses fall back to MP200
        return MP200;
    }

    @Override
    public String toString() {
        return mName;
    }

}
