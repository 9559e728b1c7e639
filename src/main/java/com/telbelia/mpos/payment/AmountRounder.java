/*
 * Rounds a payment amount for a currency: one variant returns it unchanged, the other defers to
 * the currency's denomination set.
 */
package com.telbelia.mpos.payment;

import com.telbelia.mpos.helpers.CurrencyDenominations;
import com.telbelia.sdk.mpos.XPayCurrency;

import java.math.BigDecimal;

public interface AmountRounder {

    BigDecimal round(BigDecimal decimal, XPayCurrency currency);

    class NoOpAmountRounder implements AmountRounder {

        @Override
        public BigDecimal round(BigDecimal decimal, XPayCurrency currency) {
            return decimal;
        }
    }

    class CurrencyAmountRounder implements AmountRounder {

        @Override
        public BigDecimal round(BigDecimal decimal, XPayCurrency currency) {
            // A new denomination set is built on every call.
            return CurrencyDenominations.getInstance().createDenominationSet(currency).round(decimal);
        }

    }
}
