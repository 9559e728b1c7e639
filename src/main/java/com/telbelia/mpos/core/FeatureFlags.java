/*
 * Exposes switches from two sources: three static finals read from the profile once, when the
 * class loads, and two methods that query AppPreferences on every call; isReadyForTransactions
 * needs both cards activated and ICMP enabled.
 */
package com.telbelia.mpos.core;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.AppPreferences;

public class FeatureFlags {

    public static final boolean offlineModeEnabled = SmartPosApp.getProfile().eftCloseBatchCheckEnabled;
    public static final boolean receiptPrintingEnabled = SmartPosApp.getProfile().eftUpdateCheckEnabled;

    public static final int maxRetryCount = SmartPosApp.getProfile().eftUpdateCheckInterval;


    public static int getPinRetryCount() {
        return AppPreferences.getInstance().getCloseBatchNotifyInterval();
    }

    public static boolean isReadyForTransactions() {
        return AppPreferences.getInstance().isCardsActivated() && AppPreferences.getInstance().isIcmpEnabled();
    }
}
