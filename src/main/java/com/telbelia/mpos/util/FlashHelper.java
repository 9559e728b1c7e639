package com.telbelia.mpos.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.telbelia.mpos.helpers.AppPreferences;

import java.util.List;

public class FlashHelper {

    /**
     * Returns 1 for flash, 0 for none and -1 for unknown. A stored -1 makes the next hasFlash call
     * probe again.
     */
    private static int readFlashSupport() {
        //0=NO FLASH SUPPORT 1=FLASH SUPPORT -1=UNDETERMINED
        int hasFlash = 0;

        try {
            // Camera.open returns null when there is no back-facing camera. It throws when the
            // camera is unavailable, for example when another app holds it; that yields -1.
            Camera cam = Camera.open();
            if (cam == null) {
                return hasFlash;
            }

            Camera.Parameters parameters;
            try {
                parameters = cam.getParameters();
            } finally {
                // The parameters are a snapshot, so the camera is released at once and held only
                // briefly.
                cam.release();
            }

            if (parameters.getFlashMode() == null) {
                return hasFlash;
            }

            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            // Check if camera flash exists
            if (supportedFlashModes == null || supportedFlashModes.isEmpty()) {
                return hasFlash;
            }

            // check if flash is off only -> no flash in the device
            if (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
                return hasFlash;
            }

            //If device reaches this, it has flash.
            hasFlash = 1;
            return hasFlash;
        } catch (Exception ignored) {
            //If there is any exceptions or errors during the logic, we are not setting it to 0, since that affects the global support.
            //In this case we don't know is there actually a flash or not.
            return -1;
        }
    }

    /**
     * Returns whether the device has a usable camera flash. The result is read from the persisted
     * local property; if there is no value stored yet, it is determined from the system feature
     * and the camera parameters and stored.
     *
     * @param context Android context to interact with.
     * @return if the device has a usable camera flash.
     */
    public static boolean hasFlash(Context context) {
        int deviceFlashState = AppPreferences.getInstance().getDeviceFlashState();

        // A negative stored state means no result is known yet. When the system feature is absent,
        // the camera is never opened.
        if (deviceFlashState < 0) {
            // check if flash exists by OS feature
            int flashSupport = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) ? readFlashSupport() : 0;
            AppPreferences.getInstance().setDeviceFlashState(flashSupport);
            return flashSupport > 0;
        } else {
            return deviceFlashState > 0;
        }
    }
}
