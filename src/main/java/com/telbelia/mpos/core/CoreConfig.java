/*
 * Holds values fixed once, at class load: a 20,000,000 amount cap, the resource currency code, and
 * two profile hour counts turned into milliseconds (2 hours gives 7,200,000).
 */
package com.telbelia.mpos.core;

import com.telbelia.mpos.app.SmartPosApp;

import java.math.BigDecimal;

import securetrading.mpos.trust.R;

public class CoreConfig {

    public static final BigDecimal maxAmount = new BigDecimal(20000000);
    public static final String currencyCode = SmartPosApp.getContext().getString(R.string.default_currency_code);
    public static final long transactionTimeoutMillis = SmartPosApp.getProfile().blockedTaskInterval * 3600000L;
    public static final long inactivityTimeoutMillis = SmartPosApp.getProfile().blockedTaskNextTryError * 3600000L;

}
