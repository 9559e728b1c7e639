package com.telbelia.mpos.payment;

import com.telbelia.mpos.core.FeatureFlags;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.overview.PaymentMethodFilter;

/**
 * Decides whether an overview item applies to the given filter context.
 */
public interface OverviewFilter {

    boolean accepts(PaymentMethodFilter.FilterContext context);

    class SettingsStatusFilter implements OverviewFilter {

        @Override
        public boolean accepts(PaymentMethodFilter.FilterContext context) {
            // Accepts only an unverified merchant with no card reader, and only while the MCM
            // service is active.
            boolean conditionNotMet = !context.isMerchantVerified() && !context.hasCardReader();
            return conditionNotMet && AppPreferences.getInstance().isMcmServiceActive();
        }

    }

    class SettingEnabledFilter implements OverviewFilter {

        @Override
        public boolean accepts(PaymentMethodFilter.FilterContext context) {
            return AppPreferences.getInstance().isCashPaymentEnabled();
        }

    }

    class PrintableItemFilter implements OverviewFilter {

        @Override
        public boolean accepts(PaymentMethodFilter.FilterContext context) {
            boolean alreadyPrinted = FeatureFlags.isReadyForTransactions();
            // Requires NFC to be off, no card reader, and FeatureFlags.isReadyForTransactions() to
            // be true.
            return !context.isNfcEnabled() && alreadyPrinted && !context.hasCardReader();
        }

    }
}
