/*
 * Sends one analytics event for a finished payment. An approved transaction logs a payment event
 * with the device, receipt sharing, printer and basket details. Every other state logs the
 * response code, payment method, active network type and effective state.
 */
package com.telbelia.mpos.payment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.printing.Manufacturer;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPayTransactionState;

final class PaymentAnalytics {

    static void report(Context context, GoogleAnalyticsScreen.Screen screen, Transaction transaction,
                       TransactionRequest request, XPayExternalDevice externalDevice, boolean receiptShared,
                       Manufacturer printerManufacturer) {

        GoogleAnalyticsEvents.PaymentType paymentType = request.getPaymentType();
        // Only APPROVED counts as a completed payment; every other state is reported as a payment
        // state event.
        if (transaction.getState() == XPayTransactionState.APPROVED) {
            // A discount counts as present when the discount, or its default, is non-zero.
            boolean containsDiscount = !transaction.getDiscountOrDefault().isZero();
            // An empty variable symbol or description counts as absent.
            boolean containsVariableSymbol = !StringUtils.isEmpty(transaction.getVariableSymbol());
            boolean containsDescription = !StringUtils.isEmpty(transaction.getDescriptions());
            int basketItemCount = request.getBasketItemCount();
            boolean hasAttachedItems = request.hasAttachedItems();
            boolean hasScannedItems = request.hasScannedItems();
            GoogleAnalyticsEvents.logPayment(screen, transaction.getPaymentMethod(), paymentType, externalDevice,
                    receiptShared, printerManufacturer, containsDiscount,
                    containsVariableSymbol, containsDescription, basketItemCount, hasAttachedItems, hasScannedItems);
        } else {
            // The network type is read only on this path, to go with the response code in the
            // state event.
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            // With no active network the type is logged as null, for example when a payment fails
            // while offline.
            String networkType = networkInfo == null ? null : networkInfo.getTypeName();
            GoogleAnalyticsEvents.logPaymentState(screen, transaction.getResponseCode(),
                    transaction.getPaymentMethod(), networkType,
                    paymentType, transaction.getEffectiveState());
        }
    }
}
