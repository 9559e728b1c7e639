/*
 * Chooses, for a given XPayCurrency, a rounding model and a list of denomination amounts.
 * Denominations come from user-defined nominals in AppPreferences when present, otherwise from the
 * app profile, and from a built-in table for four currencies only when that lookup throws
 * NoSuchElementException. No state is kept apart from the lazily created shared instance.
 */
package com.telbelia.mpos.helpers;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.model.rounding.CentsRounding;
import com.telbelia.mpos.model.rounding.Rounding;
import com.telbelia.mpos.model.rounding.WholeUnitRounding;
import com.telbelia.sdk.mpos.XPayCurrency;

import java.math.BigDecimal;
import java.util.NoSuchElementException;

public class CurrencyDenominations {

    private static CurrencyDenominations instance;

    public static CurrencyDenominations getInstance() {
        if (instance == null) {
            instance = new CurrencyDenominations();
        }
        return instance;
    }

    /**
     * CZK is the only currency mapped to WholeUnitRounding; every other currency falls to
     * CentsRounding.
     */
    public Rounding createDenominationSet(XPayCurrency currency) {
        switch (currency) {
            case CZK: return new WholeUnitRounding();
            default: return new CentsRounding();
        }
    }

    public BigDecimal[] getDenominations(XPayCurrency currency) {
        try {
            // User-defined nominals win over the profile's. A NoSuchElementException thrown by
            // either lookup, or by the check itself, lands in the same fallback below.
            if (AppPreferences.getInstance().hasUserDefinedNominals(currency)) {
                return AppPreferences.getInstance().getUserDefinedNominals(currency);
            } else{
                return SmartPosApp.getProfile().getNominals(currency);
            }
        } catch (NoSuchElementException e) {
            // Each fallback list is in ascending order; for example, GBP gives 0.5, 1, 2, 5, 10,
            // 20.
            switch (currency) {
                case EUR: return new BigDecimal[] { new BigDecimal("0.05"),
                                                    new BigDecimal("0.2"),
                                                    new BigDecimal("0.5"),
                                                    new BigDecimal(5),
                                                    new BigDecimal(10),
                                                    new BigDecimal(50)
                                                  };
                case GBP: return new BigDecimal[] { new BigDecimal("0.5"),
                                                    BigDecimal.ONE,
                                                    BigDecimal.valueOf(2),
                                                    BigDecimal.valueOf(5),
                                                    BigDecimal.TEN,
                                                    BigDecimal.valueOf(20)
                                                 };
                case CZK: return new BigDecimal[] { new BigDecimal(50),
                                                    new BigDecimal(100),
                                                    new BigDecimal(200),
                                                    new BigDecimal(500),
                                                    new BigDecimal(1000),
                                                    new BigDecimal(2000)
                                                  };
                case HUF: return new BigDecimal[] { BigDecimal.valueOf(50),
                                                    BigDecimal.valueOf(100),
                                                    BigDecimal.valueOf(500),
                                                    BigDecimal.valueOf(1000),
                                                    BigDecimal.valueOf(2000),
                                                    BigDecimal.valueOf(5000)
                                                  };
            }
            // Currencies other than EUR, GBP, CZK and HUF get an empty array rather than null, so
            // callers see no denominations.
            return new BigDecimal[0];
        }
    }

}
