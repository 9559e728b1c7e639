package com.telbelia.mpos.payment;

/**
 * Internal exception indicating we cannot perform transaction in current application's state
 */
public class CannotPerformTransaction extends Exception {


    /**
     * Checked exception, so every caller must catch or declare it.
     */
    public CannotPerformTransaction(String detailMessage) {
        super(detailMessage);
    }
}
