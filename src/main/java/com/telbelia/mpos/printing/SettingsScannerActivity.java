/*
 * Shows the scanner settings screen, titled with the scanner string, around a
 * SettingsScannerFragment.
 */
package com.telbelia.mpos.printing;

import android.os.Bundle;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.ui.activity.BaseActivity;

import securetrading.mpos.trust.R;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SETTINGS_SCANNER)
public class SettingsScannerActivity extends BaseActivity {

    @Override
    protected Object resolveFragment(Object existingFragment) {
        // An existing fragment is returned as it is; a new one is made only when none exists.
        return existingFragment == null ? new SettingsScannerFragment() : existingFragment;
    }

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        setTitle(R.string.scanner);
    }
}
