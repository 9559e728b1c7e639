/*
 * Hosts SettingsFavouritePaymentMethodsFragment, reusing a retained instance after recreation, and
 * is tagged as the preferred-payment analytics screen.
 */
package com.telbelia.mpos.ui.activity;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.ui.fragment.SettingsFavouritePaymentMethodsFragment;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SETTINGS_PREFERRED_PAYMENT)
public class SettingsFavouritePaymentMethodsActivity extends BaseActivity {


    @Override
    protected Object resolveFragment(Object retainedFragment) {
        return retainedFragment != null ? retainedFragment : new SettingsFavouritePaymentMethodsFragment();
    }



}
