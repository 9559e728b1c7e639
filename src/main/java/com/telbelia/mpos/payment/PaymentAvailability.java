/*
 * Checks that each answer whether a payment option can be offered right now, reading the app
 * profile, stored preferences or feature flags.
 */
package com.telbelia.mpos.payment;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.core.FeatureFlags;
import com.telbelia.mpos.helpers.AppPreferences;

public interface PaymentAvailability {

    boolean isEnabled();

    class AppReadyCheck implements PaymentAvailability {
        @Override
        public boolean isEnabled() {
            AppPreferences appPrefs = AppPreferences.getInstance();
            // All three must hold: the profile supports MCM, MCM is activated and the MCM service
            // is active.
            return SmartPosApp.getProfile().mcmSupported && AppPreferences.getInstance().isMcmActivated() && appPrefs.isMcmServiceActive();
        }
    }

    class CoreReadyCheck implements PaymentAvailability {
        @Override
        public boolean isEnabled() {
            // Delegates to the feature flags' readiness for transactions.
            return FeatureFlags.isReadyForTransactions();
        }
    }

    class SettingCheck implements PaymentAvailability {
        @Override
        public boolean isEnabled() {
            // Depends only on the stored cash payment setting.
            return AppPreferences.getInstance().isCashPaymentEnabled();
        }
    }
}
