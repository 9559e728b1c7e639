/*
 * Hosts the variable-symbol settings fragment, tagged for analytics as the reference-number
 * settings screen, and creates the fragment only when none is supplied.
 */
package com.telbelia.mpos.ui.activity;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.ui.fragment.VariableSymbolSettingsFragment;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SETTINGS_REFERENCE_NUMBER)
public class SettingsVariableSymbolActivity extends BaseActivity {

    @Override
    protected Object resolveFragment(Object fragment) {
        return fragment != null ? fragment : new VariableSymbolSettingsFragment();
    }
}
