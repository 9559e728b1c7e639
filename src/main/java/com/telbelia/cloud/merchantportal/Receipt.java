/*
 * Immutable value holding a receipt's header, text, footer, logo ID and type. Equality covers all
 * five fields, so two receipts with the same content compare equal and hash alike.
 */
package com.telbelia.cloud.merchantportal;

/**
 * Representation of a receipt
 */
public class Receipt {

    private final String footer;
    private final String header;
    private final String logoId;
    private final String text;
    private final ReceiptType receiptType;

    public Receipt(String footer, String header, String logoId, String text, ReceiptType receiptType) {
        this.footer = footer;
        this.header = header;
        this.logoId = logoId;
        this.text = text;
        this.receiptType = receiptType;
    }

    /**
     * Compares exact classes, so an instance of a subclass never equals a plain Receipt, even with
     * identical fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Receipt receipt = (Receipt) o;
        return Objects.equals(footer, receipt.footer) &&
            Objects.equals(header, receipt.header) &&
            Objects.equals(logoId, receipt.logoId) &&
            Objects.equals(text, receipt.text) &&
            Objects.equals(receiptType, receipt.receiptType);
    }

    /**
     * Hashes the same five fields that equals compares, so equal receipts always get equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(footer, header, logoId, text, receiptType);
    }

    @Override
    public String toString() {
        // receiptType is printed in quotes like the strings, and a null field prints as null
        // inside the quotes.
        return "Receipt{" +
               "footer='" + footer + '\'' +
               ", header='" + header + '\'' +
               ", logoId='" + logoId + '\'' +
               ", text='" + text + '\'' +
               ", receiptType='" + receiptType + '\'' +
               '}';
    }
}
