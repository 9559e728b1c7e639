/*
 * Security settings screen. It shows PasscodeSettingsFragment under an action bar with an up arrow
 * and the manage-passcode title.
 */
package com.telbelia.mpos.security;

import android.os.Bundle;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.ui.activity.BaseActivity;

import securetrading.mpos.trust.R;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SETTINGS_SECURITY)
public class PasscodePreferencesActivity extends BaseActivity {

    @Override
    protected Object resolveFragment(Object defaultFragment) {
        // A fragment supplied by the base class is kept; a new settings fragment is created only
        // when none is given.
        if (defaultFragment == null) {
            return new PasscodeSettingsFragment();
        } else {
            return defaultFragment;
        }
    }

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getText(R.string.passcode_manage));
    }
}
