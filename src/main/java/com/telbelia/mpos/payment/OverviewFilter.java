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
            // Accepts only when MCM is not hidden and the amount is not negative, and only while
            // the MCM service is active.
            boolean mcmAllowed = !context.isMcmHidden() && !context.isAmountNegative();
            return mcmAllowed && AppPreferences.getInstance().isMcmServiceActive();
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
            boolean readyForTransactions = FeatureFlags.isReadyForTransactions();
            // Requires the card method not to be hidden, a non-negative amount, and
            // FeatureFlags.isReadyForTransactions() to be true.
            return !context.isCardHidden() && readyForTransactions && !context.isAmountNegative();
        }

    }
}
