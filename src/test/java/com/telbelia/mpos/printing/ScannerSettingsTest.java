/*
 * Opens SettingsScannerActivity with a stored camera delay of 2500 and reads the summary of
 * prefCameraDelay. The summary shows the stored value divided by 1000 with one decimal, so 2500
 * gives "2.5s" and 1000 gives "1.0s".
 */
package com.telbelia.mpos.printing;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.telbelia.mpos.helpers.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Job 2: the scanner settings screen opens from its activity and shows the camera delay in
 * seconds, following changes of the stored value.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerSettingsTest {

    @Test
    public void cameraDelayIsShownInSecondsAndFollowsChanges() {
        AppPreferences.getInstance().setCameraDelayValue(2500);
        SettingsScannerActivity activity = Robolectric.buildActivity(SettingsScannerActivity.class).setup().get();

        SettingsScannerFragment fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsScannerFragment) {
                fragment = (SettingsScannerFragment) f;
            }
        }
        assertNotNull(fragment);
        Preference delay = fragment.findPreference("prefCameraDelay");
        assertEquals("2.5s", delay.getSummary().toString());

        // Nothing is idled or rebuilt between this change and the check, so the summary must
        // follow the stored value synchronously.
        AppPreferences.getInstance().setCameraDelayValue(1000);
        assertEquals("1.0s", delay.getSummary().toString());
    }
}
