/*
 * Shows SettingsFragment, or the retained instance after recreation, under the settings title, and
 * is tagged as the settings overview analytics screen.
 */
package com.telbelia.mpos.ui.activity;

import android.os.Bundle;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.ui.fragment.SettingsFragment;

import securetrading.mpos.trust.R;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SETTINGS_OVERVIEW)
public class SettingsActivity extends BaseActivity {



    @Override
    protected Object resolveFragment(Object retainedFragment) {
        // Reusing the retained fragment keeps its state across recreation.
        return retainedFragment != null ? retainedFragment : new SettingsFragment();
    }

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        setTitle(R.string.title_activity_settings);
    }

}
