/*
 * Hosts the payment-method settings fragment and creates it only when resolveFragment receives
 * none.
 */
package com.telbelia.mpos.ui.activity;

import android.os.Bundle;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.ui.fragment.SettingsPaymentMethodsFragment;

import securetrading.mpos.trust.R;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SETTINGS_PAYMENT_METHODS)
public class SettingsPaymentMethodsActivity extends BaseActivity {

    @Override
    protected Object resolveFragment(Object fragment) {
        return fragment != null ? fragment : new SettingsPaymentMethodsFragment();
    }

    @Override
    protected void onSetupState(Bundle savedState) {
        // Sets the window title from the settings_payment_methods string each time state setup
        // runs.
        setTitle(R.string.settings_payment_methods);
    }
}
