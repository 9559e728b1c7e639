/*
 * Hosts a preference screen for data-sharing settings, tagged with its analytics screen through
 * the annotation.
 */
package com.telbelia.mpos.ui.activity;

import android.os.Bundle;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.ui.fragment.BasePreferenceFragment;

import securetrading.mpos.trust.R;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SETTINGS_DATA_SHARING)
public class SettingsGoogleAnalyticsActivity extends BaseActivity {

    @Override
    protected Object resolveFragment(Object fragment) {
        // Returns the fragment passed in when there is one and creates a new one otherwise, so an
        // existing instance is reused.
        return fragment != null ? fragment : new SettingsGoogleAnalyticsFragment();
    }

    public static class SettingsGoogleAnalyticsFragment extends BasePreferenceFragment {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Preferences come from the settings_google_analytics XML resource, and getTitleResId
            // reports the screen title.
            setPreferencesFromResource(R.xml.settings_google_analytics, rootKey);
        }

        @Override
        public int getTitleResId() {
            return R.string.google_analytics_settings_title;
        }
    }
}
