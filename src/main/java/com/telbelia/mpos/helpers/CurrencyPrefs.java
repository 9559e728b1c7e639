/*
 * Reads and writes the default currency code and default discount in the app's shared preferences,
 * stored as strings under fixed keys. CoreConfig.currencyCode is the fallback for reads, except in
 * setDefaultCurrencyIfUnset, which must see a value that is truly absent.
 */
package com.telbelia.mpos.helpers;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.core.CoreConfig;
import com.telbelia.mpos.model.CountryEnum;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.util.Log2;

public class CurrencyPrefs {

    private static final String logTag = Log2.shortTagOf(CurrencyPrefs.class);

    public static int getDefaultCurrencyCode() {
        String defaultCode = SmartPosApp.getInstance().getPreferences().getString("prefDefaultCurrencyCode", CoreConfig.currencyCode);
        // Throws NumberFormatException if the stored or fallback string is empty or not a decimal
        // number.
        return Integer.parseInt(defaultCode);
    }

    public static void setDefaultCurrencyFromCountry(CountryEnum countryEnum) {
        if (countryEnum != null && countryEnum.defaultCurrency != null) {
            saveDefaultCurrency(countryEnum.defaultCurrency);
        }
    }

    public static void setDefaultCurrencyIfUnset(XPayCurrency defaultCurrency) {
        // Reads with a null default so the CoreConfig fallback is not mistaken for a saved choice.
        if (defaultCurrency != null && StringUtils.isEmpty(SmartPosApp.getInstance().getPreferences().getString("prefDefaultCurrencyCode", null))) {
            saveDefaultCurrency(defaultCurrency);
        }
    }

    public static String getDefaultDiscount() {
        return SmartPosApp.getInstance().getPreferences().getString("prefDefaultDiscout","0");
    }

    private static void saveDefaultCurrency(XPayCurrency defaultCurrency) {
        // Stores the numeric currency value as a decimal string, e.g. 826 becomes "826"; apply
        // writes asynchronously.
        SmartPosApp.getInstance().getPreferences()
                .edit()
                .putString("prefDefaultCurrencyCode", String.valueOf(defaultCurrency.getValue()))
                .apply();
    }

    public static boolean hasDefaultCurrency() {
        String code = SmartPosApp.getInstance().getPreferences().getString("prefDefaultCurrencyCode", CoreConfig.currencyCode);
        return !StringUtils.isEmpty(code);
    }
}
