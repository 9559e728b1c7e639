/*
 * Shows the MC Mobile settings fragment, and refuses to start when the feature_mcm_support
 * resource flag is false.
 */
package com.telbelia.mpos.ui.activity;

import android.os.Bundle;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.ui.fragment.SettingsMcmFragment;

import securetrading.mpos.trust.R;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SETTINGS_MASTER_PASS)
public class SettingsMcmActivity extends BaseActivity {

    @Override
    protected Object resolveFragment(Object fragment) {
        return fragment != null ? fragment : new SettingsMcmFragment();
    }

    @Override
    protected void onSetupState(Bundle savedState) {
        super.onSetupState(savedState);
        // This check runs after the base setup, so a build without the feature fails with
        // IllegalStateException instead of showing the screen.
        if (!getResources().getBoolean(R.bool.feature_mcm_support)) {
            throw new IllegalStateException("Cannot show settings of MC Mobile. MC Mobile is disabled.");
        }
    }
}
