package com.telbelia.mpos.controller;

/**
 * Interface to change an items quantity
 */
public interface ItemQuantityChanger {

    /**
     * Possible outcomes when a change to an item's quantity is requested.
     */
    enum QuantityChange {
        QUANTITY_CHANGED, CURRENCY_MISHMASH, NEGATIVE_AMOUNT, PRICE_TO_HIGH, QUANTITY_NOT_CHANGED
    }

}
