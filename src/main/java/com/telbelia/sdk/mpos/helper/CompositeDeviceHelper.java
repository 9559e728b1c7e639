/*
 * Combines the MP10, MP200 and VEGA3000 helpers into one provider. getDevices merges what each
 * helper finds. activate detects the model at the given address and saves the device only when
 * that model is one of the three mapped types. The single instance is created on the first
 * getInstance call.
 */
package com.telbelia.sdk.mpos.helper;

import android.content.Context;

import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.model.BluetoothDeviceInfo;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CompositeDeviceHelper extends BluetoothDeviceFinder {

    private static final String TAG = Log2.shortTagOf(CompositeDeviceHelper.class);
    private static CompositeDeviceHelper instance;

    /**
     * Keyed by device type. Ingenico has no entry, so Ingenico devices are neither listed nor
     * activated through this helper.
     */
    private final Map<XPayExternalDevice, DeviceHelper> helpers = new HashMap<>();

    private CompositeDeviceHelper() {
        helpers.put(XPayExternalDevice.MP10, Mp10DeviceHelper.getInstance());
        helpers.put(XPayExternalDevice.MP200, Mp200DeviceHelper.getInstance());
        helpers.put(XPayExternalDevice.VEGA3000, Vega3000DeviceHelper.getInstance());
    }

    public static CompositeDeviceHelper getInstance() {
        if (instance == null) {
            instance = new CompositeDeviceHelper();
        }
        return instance;
    }

    @Override
    public Set<BluetoothDeviceInfo> getDevices(Context context) {
        Set<BluetoothDeviceInfo> devices = new HashSet<>();
        for (DeviceHelper helper : helpers.values()) {
            // The cast is needed because the map holds DeviceHelper, which declares no methods;
            // each mapped helper extends BluetoothDeviceFinder and so implements
            // ExternalDeviceProvider. Results merge into one HashSet, so entries equal under
            // BluetoothDeviceInfo equality appear once.
            devices.addAll(((ExternalDeviceProvider) helper).getDevices(context));
        }
        return devices;
    }

    @Override
    public boolean activate(Context context, int deviceHash, String address) {
        // The type comes from detect, not from which helper listed the address. An address of any
        // other model is logged and refused with false.
        XPayExternalDevice externalDevice = XPayExternalDevice.detect(context, address);
        if (helpers.keySet().contains(externalDevice)) {
            return activate(context, deviceHash, address, externalDevice);
        } else {
            Log2.error(TAG, "Cannot activate '" + address + " as MP_Castles. Its type must be " + helpers + ". It is " + externalDevice);
            return false;
        }
    }
}
