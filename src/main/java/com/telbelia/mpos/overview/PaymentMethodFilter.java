/*
 * Narrows a list of payment methods to those usable in a given FilterContext and passes the
 * survivors to PaymentButtons. The constructor works on a copy, so the caller's list is untouched.
 * It drops a method when the method's proceed checker rejects the context, or when the flow is
 * called by API and the method does not support API payment.
 */
package com.telbelia.mpos.overview;

import com.telbelia.mpos.payment.PaymentMethodEnum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PaymentMethodFilter {

    private final List<PaymentMethodEnum> paymentMethods;

    public PaymentMethodFilter(FilterContext filterContext, List<PaymentMethodEnum> paymentMethods) {
        this.paymentMethods = new ArrayList<>(paymentMethods);
        Iterator<PaymentMethodEnum> iterator = this.paymentMethods.iterator();

        // keep only the methods allowed in the given context
        while (iterator.hasNext()) {
            PaymentMethodEnum method = iterator.next();

            if (!method.createTransactionProceedChecker().accepts(filterContext) ||
                    (filterContext.isCalledByApi() && !method.supportsPaymentViaApi)) {
                // Removing through the iterator avoids ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    void showButtons(PaymentButtons paymentButtons, boolean hideWarning, PaymentButtons.PaymentSelectionListener selectionListener) {
        paymentButtons.setPaymentMethods(paymentMethods, hideWarning, selectionListener);
    }

    /**
     * False when every method was filtered out.
     */
    public boolean hasPaymentMethods() {
        return paymentMethods.size() > 0;
    }


    public interface FilterContext {

        boolean isAmountNegative();

        boolean isCardHidden();

        boolean isMcmHidden();

        boolean isCalledByApi();

    }
}
