/*
 * Empty class with no fields or methods.
 */
package com.telbelia.mpos.payment.common;

public class PaymentCommonMarker {
}
