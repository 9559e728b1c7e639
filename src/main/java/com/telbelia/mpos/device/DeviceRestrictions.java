package com.telbelia.mpos.device;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

/**
 * Restrictions the device's administrator has placed on features the app uses.
 */
public class DeviceRestrictions {

    private final Context context;

    public DeviceRestrictions(Context context) {
        this.context = context;
    }

    /**
     * Scanning needs the camera, which a device policy can switch off for every app.
     */
    public boolean isScanningRestricted() {
        DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return policyManager != null && policyManager.getCameraDisabled(null);
    }
}
