/*
 * Hosts the sale settings fragment, reported to analytics as SETTINGS_SALE, and titles the screen
 * from the settings_sale string.
 */
package com.telbelia.mpos.ui.activity;

import android.os.Bundle;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.ui.fragment.SettingsSaleFragment;

import securetrading.mpos.trust.R;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SETTINGS_SALE)
public class SettingsSaleActivity extends BaseActivity {

    @Override
    protected Object resolveFragment(Object fragment) {
        return fragment != null ? fragment : new SettingsSaleFragment();
    }

    @Override
    protected void onSetupState(Bundle savedState) {
        // The title comes from a string resource and is applied each time state setup runs.
        setTitle(R.string.settings_sale);
    }
}
