/*
 * Turns a stored Transaction into a deferred PaymentCallback whose execute posts the matching
 * terminal request on the event bus. Argument checks run when the command is created, so an
 * unsupported type, a SALE flagged as a refund or a VOID without reverseId fails at once. Amount
 * extraction waits until execute is called. Every amount-carrying request takes the absolute total
 * rounded to two decimals, and hasAmount tells callers which types those are.
 */
package com.telbelia.mpos.payment.card;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.payment.common.PaymentCallback;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.device.HandshakeRequest;
import com.telbelia.sdk.mpos.bus.event.device.RefundRequest;
import com.telbelia.sdk.mpos.bus.event.device.TransactionCloseBatchRequest;
import com.telbelia.sdk.mpos.bus.event.device.TransactionDuplicateReceiptRequest;
import com.telbelia.sdk.mpos.bus.event.device.TransactionEmvPrintRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionSaleRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionSubtotalRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionVoidRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EnumSet;

class TransactionCommandFactory {
    /**
     * SALE, REFUND and VOID are the types whose requests include an amount, and hasAmount answers
     * from this set.
     */
    private static final EnumSet<XPayTransactionType> AMOUNT_TYPES = EnumSet.of(XPayTransactionType.SALE, XPayTransactionType.REFUND, XPayTransactionType.VOID);

    static PaymentCallback createCommand(final Transaction transaction, final String reverseId, final String virtualId) {
        XPayTransactionType type = transaction.getTransactionType();
        switch (type) {
            case SALE:
                // A SALE whose transaction reports itself as a refund cannot be sent as a
                // purchase, so creation fails before any callback exists.
                final boolean positiveAmount = !transaction.isRefund();
                if (!positiveAmount) {
                    throw new IllegalStateException("Purchase (" + transaction + ") with negative amount cannot be completed using terminal");
                }
                return new PaymentCallback() {
                    @Override
                    public void execute() {
                        BigDecimal extractedAmount = getAbsoluteAmount(transaction);
                        // The variable symbol is converted with toStringSafe, and virtualId is
                        // passed through as given, alongside a null argument.
                        EventBusHelper.post(new XPayTransactionSaleRequest(extractedAmount, transaction.getCurrencyCode(),
                                StringUtils.toStringSafe(transaction.getVariableSymbol(), false), null, virtualId));
                    }
                };
            case REFUND:
                return new PaymentCallback() {
                    @Override
                    public void execute() {
                        BigDecimal extractedAmount = getAbsoluteAmount(transaction);
                        EventBusHelper.post(new RefundRequest(extractedAmount, transaction.getCurrencyCode(),
                                StringUtils.toStringSafe(transaction.getVariableSymbol(), false)));
                    }
                };
            case CLOSE_BATCH:
                return new PaymentCallback() {
                    @Override
                    public void execute() {
                        EventBusHelper.post(new TransactionCloseBatchRequest());
                    }
                };
            case VOID:
                // A VOID has to reference the transaction it reverses, so a missing reverseId is
                // rejected at creation rather than when execute runs.
                if (reverseId == null) {
                    throw new IllegalArgumentException("ReverseId is null when transactionType is VOID");
                }
                return new PaymentCallback() {
                    @Override
                    public void execute() {
                        BigDecimal extractedAmount = getAbsoluteAmount(transaction);
                        EventBusHelper.post(new XPayTransactionVoidRequest(extractedAmount, reverseId,
                                transaction.getCurrencyCode()));
                    }
                };
            case HANDSHAKE:
                return new PaymentCallback() {
                    @Override
                    public void execute() {
                        EventBusHelper.post(new HandshakeRequest());
                    }
                };
            case DUPLICATE_RECEIPT:
                return new PaymentCallback() {
                    @Override
                    public void execute() {
                        EventBusHelper.post(new TransactionDuplicateReceiptRequest());
                    }
                };
            case SUBTOTAL:
                return new PaymentCallback() {
                    @Override
                    public void execute() {
                        EventBusHelper.post(new XPayTransactionSubtotalRequest());
                    }
                };
            case EMV_RECEIPT:
                return new PaymentCallback() {
                    @Override
                    public void execute() {
                        EventBusHelper.post(new TransactionEmvPrintRequest());
                    }
                };
            default:
                // Any type without a case above, such as one not handled by the terminal flow,
                // throws. Callers must therefore only ask for commands for the listed types.
                throw new IllegalArgumentException("Unsupported transactionType " + type);
        }
    }

    static boolean hasAmount(XPayTransactionType type) {
        return AMOUNT_TYPES.contains(type);
    }

    /**
     * Drops the sign and forces two decimal places with HALF_UP rounding: a total of -12.345
     * becomes 12.35, and 7.5 becomes 7.50. A missing transaction, total or currency throws
     * NullPointerException. Because this runs inside execute, that failure appears when the
     * command is run, not when it is created.
     */
    private static BigDecimal getAbsoluteAmount(Transaction transaction) {
        if (transaction == null || transaction.getTotalAmount() == null ||
                transaction.getCurrencyCode() == null) {
            throw new NullPointerException(
                    "transaction == null || transaction.getPaidAmount() == null || " +
                            "transaction.getCurrencyCode() == null");
        }
        return transaction.getTotalAmount().abs()
                .setScale(2, RoundingMode.HALF_UP);
    }
}
