/*
 * Contract for listing candidate payment terminals and for activating one by its hash and
 * Bluetooth address.
 */
package com.telbelia.sdk.mpos.helper;

import android.content.Context;

import com.telbelia.sdk.mpos.model.BluetoothDeviceInfo;

import java.util.Set;

public interface ExternalDeviceProvider extends DeviceHelper {
    Set<BluetoothDeviceInfo> getDevices(Context context);

    boolean activate(Context context, int deviceHash, String address);
}
