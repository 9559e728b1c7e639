/*
 * Wraps a receipt string as a response; the string is checked once at construction and then read
 * through getValue.
 */
package com.telbelia.cloud.merchantportal;

/**
 * Response carrying a receipt as a string.
 */
public class ReceiptResponse
    implements AeviResponse, OnlyStringRequest {

    private final String receipt;

    /**
     * @param receipt The receipt represented as a string.
     */
    public ReceiptResponse(String receipt) {
        // The non-null check here lets equals and hashCode call methods on receipt directly,
        // without guarding against null.
        Objects.requireNonNull(receipt, "receipt == null");
        this.receipt = receipt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReceiptResponse that = (ReceiptResponse) o;
        return receipt.equals(that.receipt);
    }

    @Override
    public String getValue() {
        return receipt;
    }

    @Override
    public int hashCode() {
        return receipt.hashCode();
    }

    @Override
    public String toString() {
        return "ReceiptResponse{" +
               "receipt='" + receipt + '\'' +
               '}';
    }
}
