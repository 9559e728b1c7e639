package com.telbelia.mpos.payment.common;

/**
 * Callback that performs a single action.
 */

public interface PaymentCallback {

    /**
     * Executes the action.
     */
    void execute();
}
