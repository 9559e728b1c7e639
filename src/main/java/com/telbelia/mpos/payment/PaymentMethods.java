/*
 * Gives the payment methods to show: the profile's methods whose availability check passes,
 * ordered by the saved button order, with available methods missing from that order appended.
 */
package com.telbelia.mpos.payment;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.AppPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PaymentMethods {

    public static List<PaymentMethodEnum> getEnabledMethods() {
        List<PaymentMethodEnum> orderedMethods = AppPreferences.getInstance().getPaymentButtonsOrder();

        // With no saved order, the profile order of available methods is used. Example: saved
        // CASH, CARD with CARD and MCM available gives CARD after retainAll, then MCM appended:
        // CARD, MCM.
        if (orderedMethods.isEmpty()) {
            orderedMethods = getAvailableMethods();
        } else {
            // drop saved methods that are not available
            List<PaymentMethodEnum> availableMethods = getAvailableMethods();
            orderedMethods.retainAll(availableMethods);

            // append available methods missing from the saved order
            for (PaymentMethodEnum method : availableMethods) {
                if (!orderedMethods.contains(method)) {
                    orderedMethods.add(method);
                }
            }
        }

        return orderedMethods;
    }

    private static List<PaymentMethodEnum> getAvailableMethods() {
        // A copy of the profile's list is filtered, so removals don't touch the profile's own
        // list.
        List<PaymentMethodEnum> availableMethods = new ArrayList<>(SmartPosApp.getProfile().getPaymentMethods());

        Iterator<PaymentMethodEnum> iterator = availableMethods.iterator();
        while (iterator.hasNext()) {
            PaymentMethodEnum paymentMethod = iterator.next();
            // Each method supplies its own checker, so which PaymentAvailability applies is
            // decided by the enum constant.
            if (!paymentMethod.createChecker().isEnabled()) {
                iterator.remove();
            }
        }

        return availableMethods;
    }
}
