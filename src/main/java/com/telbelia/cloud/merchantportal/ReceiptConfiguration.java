/*
 * Immutable value with the footer, header and logo ID for receipts; unlike Receipt it has no text
 * or type, and equality and hashing cover exactly these three fields.
 */
package com.telbelia.cloud.merchantportal;

public class ReceiptConfiguration {
    private final String footer;
    private final String header;
    private final String logoId;

    public ReceiptConfiguration(String footer, String header, String logoId) {
        this.footer = footer;
        this.header = header;
        this.logoId = logoId;
    }

    /**
     * Checks for the exact same class, then compares footer, header and logo ID field by field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReceiptConfiguration that = (ReceiptConfiguration) o;
        return Objects.equals(footer, that.footer) &&
            Objects.equals(header, that.header) &&
            Objects.equals(logoId, that.logoId);
    }

    /**
     * The getters return the stored strings as given; these may be null, since the constructor
     * does not check them.
     */
    public String getFooter() {
        return footer;
    }

    public String getHeader() {
        return header;
    }

    public String getLogoId() {
        return logoId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(footer, header, logoId);
    }

    @Override
    public String toString() {
        return "ReceiptConfiguration{" +
               "footer='" + footer + '\'' +
               ", header='" + header + '\'' +
               ", logoId='" + logoId + '\'' +
               '}';
    }
}
