/*
 * Hosts SettingsDiscountFragment, or the retained instance after recreation, tagged as the
 * discount settings analytics screen.
 */
package com.telbelia.mpos.ui.activity;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.ui.fragment.SettingsDiscountFragment;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SETTINGS_DISCOUNT)
public class SettingsDiscountActivity extends BaseActivity {

    @Override
    protected Object resolveFragment(Object retainedFragment) {
        return retainedFragment != null ? retainedFragment : new SettingsDiscountFragment();
    }
}
