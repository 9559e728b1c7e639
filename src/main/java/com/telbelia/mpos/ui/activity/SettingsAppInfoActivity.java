/*
 * Shows SettingsAppInfoFragment, or the retained instance after recreation, titled with the
 * application settings string and tagged as the app-info analytics screen.
 */
package com.telbelia.mpos.ui.activity;

import android.os.Bundle;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.ui.fragment.SettingsAppInfoFragment;

import securetrading.mpos.trust.R;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SETTINGS_APP_INFO)
public class SettingsAppInfoActivity extends BaseActivity {

    @Override
    protected Object resolveFragment(Object retainedFragment) {
        return retainedFragment != null ? retainedFragment : new SettingsAppInfoFragment();
    }

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        setTitle(R.string.settings_application);
    }
}
