/*
 * Turns a cloud Currency into the SDK currency by its ISO code. A null currency falls back to the
 * stored default currency code, or to EUR when no default is set.
 */
package com.telbelia.mpos.cloud.model2;

import android.content.Context;

import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.sdk.mpos.XPayCurrency;

import java.util.Currency;

class CurrencyConverter extends Converter<Currency, XPayCurrency> {

    CurrencyConverter(Context context) {
        super(context);
    }

    public XPayCurrency convert(Currency currency) {
        if (currency == null) {
            if (CurrencyPrefs.hasDefaultCurrency()) {
                return XPayCurrency.fromValue(CurrencyPrefs.getDefaultCurrencyCode());
            } else {
                return XPayCurrency.EUR;
            }
        }

        return XPayCurrency.valueOf(currency.getCurrencyCode());
    }
}
