/*
 * Tells which of the two receipt copies, merchant or customer, is meant.
 */
package com.telbelia.sdk.mpos;

public enum XPayReceiptType {
    MERCHANT, CUSTOMER
}
