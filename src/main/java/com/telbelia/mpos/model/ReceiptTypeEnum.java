package com.telbelia.mpos.model;

/**
 * Possible types of receipts.
 */
public enum ReceiptTypeEnum {

    /**
     * Receipt ids are explicit and not in declaration order. fromValue and getValue use the id,
     * never ordinal().
     */
    MERCHANT(0),

    MERCHANT_2(2),

    CUSTOMER_1(1),

    CUSTOMER_5(5),

    /*CASH receipt*/ CASH_RECEIPT(998),

    /*Receipt with signature*/ SIGNATURE(999);

    private final int value;

    ReceiptTypeEnum(int value) {
        this.value = value;
    }

    /**
     * Example: 4 maps to MERCHANT and 3 to CUSTOMER_1. Because the test is value & 1, a negative
     * odd id such as -3 also maps to CUSTOMER_1.
     */
    public static ReceiptTypeEnum fromValue(int value) {
        for (ReceiptTypeEnum receiptTypeEnum : ReceiptTypeEnum.values()) {
            if (value == receiptTypeEnum.value) {
                return receiptTypeEnum;
            }
        }
        // Unknown values: even ones are merchant receipts, odd ones customer receipts
        return ((value & 1) == 0) ? ReceiptTypeEnum.MERCHANT : ReceiptTypeEnum.CUSTOMER_1;
    }

    public int getValue() {
        return value;
    }

    /**
     * CASH_RECEIPT and SIGNATURE reach default and show their constant names.
     */
    public String getDisplayName() {
        switch (this) {
            case CUSTOMER_1:
                // Both customer receipt ids share the same display name
            case CUSTOMER_5:
                return "CUSTOMER";
            case MERCHANT_2:
                return "MERCHANT";
            default:
                return name();
        }
    }
}
