/*
 * Shows cash settings, reusing a retained fragment after recreation, and refuses to start when the
 * build's feature_cash_support flag is off.
 */
package com.telbelia.mpos.ui.activity;

import android.os.Bundle;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.ui.fragment.SettingsCashFragment;

import securetrading.mpos.trust.R;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SETTINGS_CASH)
public class SettingsCashActivity extends BaseActivity {
    @Override
    protected Object resolveFragment(Object retainedFragment) {
        return retainedFragment != null ? retainedFragment : new SettingsCashFragment();
    }

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        super.onSetupState(savedInstanceState);

        // Checked after base setup; throwing here stops the screen from opening in a profile
        // without cash support.
        if (!getResources().getBoolean(R.bool.feature_cash_support)) {
            throw new IllegalStateException("Cannot show settings of Cash. Cash is disabled in application profile");
        }
    }
}
