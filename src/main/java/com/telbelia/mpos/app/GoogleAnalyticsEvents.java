/*
 * Builds analytics events. Each log method fills an Android Bundle with string parameters and
 * passes it, under a fixed event name, to the object from SmartPosApp.getAnalytics(). The nested
 * enums carry display text, and that text is sent in place of the constant names. Values go
 * through String.valueOf, so booleans arrive as "true" or "false" and a null Integer or String
 * arrives as the text "null". logPayment and logPaymentState both send the event "payment" with
 * different parameter sets; logEvent alone calls trackEvent and swallows any exception.
 */
package com.telbelia.mpos.app;

import android.content.Context;
import android.os.Bundle;

import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.printing.Manufacturer;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;

import java.util.Locale;

public class GoogleAnalyticsEvents {

    public enum TransactionAction {
        BACKUP("Backup"), FILTER("Filter"), DELETE("Delete");

        /**
         * Read directly by logTransactionAction as the logged value, so FILTER is sent as "Filter"
         * rather than "FILTER".
         */
        private final String name;

        TransactionAction(String name) {
            this.name = name;
        }
    }

    public enum InventoryItemsAction {
        IMPORT("Import"), EXPORT("Export");

        private final String name;

        InventoryItemsAction(String name) {
            this.name = name;
        }
    }

    public enum PaymentType {
        /**
         * UNSPECIFIED has empty text, and both payment loggers reject it with
         * IllegalArgumentException before any bundle is built.
         */
        SALE("Sale"), QUICK_SALE("Quick sale"), URL_v1("URLv1"), URL_v2("URLv2"), CZ_QR("CZ QR payment"), UNSPECIFIED("");

        private final String name;

        PaymentType(String name) {
            this.name = name;
        }
    }

    /**
     * xPayExternalDevice must not be null because name() is called on it, while a null pmg or
     * networkType is logged as the text "null" rather than left out.
     */
    public static void logTerminalActivation(Context context, XPayExternalDevice xPayExternalDevice, boolean isDemo, Integer pmg, String networkType) {
        Bundle params = new Bundle();
        params.putString("terminal_type", xPayExternalDevice.name());
        params.putString("terminal_test", String.valueOf(isDemo));
        params.putString("pmg", String.valueOf(pmg));
        params.putString("network_type", String.valueOf(networkType));
        SmartPosApp.getAnalytics().logEvent("terminal_activation", params);
    }

    public static void logTerminalTransaction(Context context, XPayTransactionType transactionType) {
        // Logs a reformatted type name built from the constant name, unlike logTerminalActivation,
        // which logs the device's name() unchanged.
        String xPayTransactionType = StringUtils.capitalize(StringUtils.toCamelCase(transactionType.name()));
        Bundle params = new Bundle();
        params.putString("transaction_type", xPayTransactionType);
        SmartPosApp.getAnalytics().logEvent("terminal_transaction", params);
    }

    public static void logInventoryAction(InventoryItemsAction inventoryAction) {
        Bundle params = new Bundle();
        params.putString("inventory_action", inventoryAction.name);
        SmartPosApp.getAnalytics().logEvent("inventory_list", params);
    }

    public static void logTransactionAction(TransactionAction transactionAction) {
        Bundle params = new Bundle();
        params.putString("transaction_action", transactionAction.name);
        SmartPosApp.getAnalytics().logEvent("transaction_list", params);
    }

    public static void logPayment(GoogleAnalyticsScreen.Screen screenName, PaymentMethodEnum paymentMethod, PaymentType paymentType,
                                  XPayExternalDevice xPayExternalDevice, boolean receiptShared, Manufacturer receiptPrinted, boolean saleUsed,
                                  boolean refNumberUsed, boolean paymentDescriptionsUsed, int numberOfInventoryItems, boolean hasAttachedInventory,
                                  boolean hasScannedInventory) {
        // The check runs first, so an UNSPECIFIED call sends nothing at all.
        if (paymentType == PaymentType.UNSPECIFIED) {
            throw new IllegalArgumentException("PaymentType " + paymentType + " is not allowed there");
        }
        Bundle params = new Bundle();
        params.putString("payment_type", paymentType.name);
        params.putString("payment_method", paymentMethod.name());
        params.putString("sale_used", String.valueOf(saleUsed));
        params.putString("ref_no_used", String.valueOf(refNumberUsed));
        params.putString("receipt_shared", String.valueOf(receiptShared));
        // The final state is always APPROVED here, whatever the arguments; logPaymentState is the
        // method that takes the state as a parameter.
        params.putString("payment_final_state", XPayTransactionState.APPROVED.name());
        // Device and printer keys are added only when present, so a null leaves the key out
        // instead of logging "null".
        if (xPayExternalDevice != null) {
            params.putString("terminal_type", xPayExternalDevice.name());
        }
        if (receiptPrinted != null) {
            params.putString("receipt_printed", receiptPrinted.toString());
        }
        // Only SALE sends the three inventory keys; every other type sends descriptions_used
        // instead, so the two groups never appear in the same event.
        if (paymentType == PaymentType.SALE) {
            params.putString("inventory_items_count", String.valueOf(numberOfInventoryItems));
            params.putString("inventory_attached", String.valueOf(hasAttachedInventory));
            params.putString("inventory_scanned", String.valueOf(hasScannedInventory));
        } else {
            params.putString("descriptions_used", String.valueOf(paymentDescriptionsUsed));
        }
        SmartPosApp.getAnalytics().logEvent("payment", params);
    }

    public static void logPaymentState(GoogleAnalyticsScreen.Screen screenName, Integer pmg, PaymentMethodEnum paymentMethod,
                                       String networkType, PaymentType paymentType, XPayTransactionState paymentFinalState) {

        if (paymentType == PaymentType.UNSPECIFIED) {
            throw new IllegalArgumentException("PaymentType " + paymentType + " is not allowed there");
        }
        Bundle params = new Bundle();
        params.putString("payment_type", paymentType.name);
        params.putString("payment_method", paymentMethod.name());
        // Upper-cases with Locale.US so the text does not depend on the device language, for
        // example a Turkish locale turning "i" into a dotted capital; null stays null and is then
        // logged as "null".
        params.putString("network_type", String.valueOf(networkType == null ? null : networkType.toUpperCase(Locale.US)));
        params.putString("pmg", String.valueOf(pmg));
        params.putString("payment_final_state", paymentFinalState.name());
        SmartPosApp.getAnalytics().logEvent("payment", params);
    }

    /**
     * Unlike the other methods, any exception here, including one thrown by getAnalytics(), is
     * caught and never reaches the caller.
     */
    public static void logEvent(String eventCategory, String eventAction) {
        try {
            SmartPosApp.getAnalytics().trackEvent(eventCategory, eventAction);
        } catch (Exception e) {
            // Nothing else to do here. Eat e.
        }
    }
}
