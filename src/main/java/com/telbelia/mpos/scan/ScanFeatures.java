/*
 * Decides whether scanning features are available. Each feature needs its boolean resource flag
 * on, a camera system feature on the device, and no scanning restriction from DeviceRestrictions.
 * The two public checks share this rule and differ only in the flag they pass.
 */
package com.telbelia.mpos.scan;

import android.content.Context;

import com.telbelia.mpos.device.DeviceRestrictions;

import securetrading.mpos.trust.R;

/**
 * Helper class for feature detection related to QR/barcode scanning.
 */
public class ScanFeatures {

    /**
     * Detects whether barcode scanning is enabled.
     */
    public static boolean isBarcodeScanningEnabled(Context context) {
        return isFeatureEnabled(context, R.bool.feature_barcode_scanning);
    }

    private static boolean isFeatureEnabled(Context context, int feature) {
        // The && operator short-circuits, so when the resource flag is false the package manager
        // and restriction checks are skipped.
        return context.getResources().getBoolean(feature) && context.getPackageManager().hasSystemFeature(
                "android.hardware.camera") && !new DeviceRestrictions(context).isScanningRestricted();
    }

    public static boolean isQuickQrPaymentEnabled(Context context) {
        return isFeatureEnabled(context, R.bool.feature_quick_qr_payment);
    }
}
