/*
 * Hosts the shop settings fragment, reported to analytics as SETTINGS_SHOP, and titles the screen
 * from the settings_shop string.
 */
package com.telbelia.mpos.ui.activity;

import android.os.Bundle;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.ui.fragment.ShopSettingsFragment;

import securetrading.mpos.trust.R;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SETTINGS_SHOP)
public class SettingsShopActivity extends BaseActivity {

    @Override
    protected Object resolveFragment(Object fragment) {
        return fragment != null ? fragment : new ShopSettingsFragment();
    }

    @Override
    protected void onSetupState(Bundle savedState) {
        // The title comes from a string resource and is applied each time state setup runs.
        setTitle(R.string.settings_shop);
    }
}
