package com.telbelia.mpos.scan;

/**
 * Signalizes error during scanned QR code or mapping to paymentRequest.
 */
public class QRPaymentException extends Exception {

    /**
     * Package-private, so only classes in this package can raise it.
     */
    QRPaymentException(String message) {
        super(message);
    }
}
