package com.telbelia.mpos.ui.view.transaction;

import android.content.Context;
import android.view.View;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.TransactionLabels;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;

import java.util.Date;

import securetrading.mpos.trust.R;

/**
 * Texts and icons of one transaction, shared by the history list, the transaction detail and the
 * receipt export.
 */
public final class TransactionViews {

    private TransactionViews() {
    }

    public static CharSequence dateTimeText(Context context, Date date) {
        return date == null ? "" : DisplayFormatter.formatDateTime(date);
    }

    public static CharSequence transactionTypeLabel(Context context, XPayTransactionType type) {
        return TransactionLabels.typeLabel(type, context.getResources());
    }

    public static CharSequence amountTypeLabel(Context context, XPayTransactionType type) {
        return transactionTypeLabel(context, type);
    }

    /**
     * The total amount (tip included) with its currency, or an empty text for a transaction
     * without an amount, such as a connection test.
     */
    public static CharSequence amountText(Context context, Transaction transaction) {
        if (transaction.getTotalAmount() == null) {
            return "";
        }
        return DisplayFormatter.formatPrice(transaction.getTotalAmount(), transaction.getCurrencyCode());
    }

    public static CharSequence transactionTypeText(Context context, Transaction transaction) {
        return amountText(context, transaction);
    }

    /**
     * The terminal's payment id, else the variable symbol, else an empty text.
     */
    public static CharSequence amountText(Transaction transaction) {
        if (!StringUtils.isEmpty(transaction.getPaymentIdCard())) {
            return transaction.getPaymentIdCard();
        }
        return StringUtils.toStringSafe(transaction.getVariableSymbol(), false);
    }

    public static CharSequence referenceText(Transaction transaction) {
        return amountText(transaction);
    }

    public static CharSequence transactionStateText(Context context, XPayTransactionState state) {
        return TransactionLabels.stateLabel(state, context.getResources());
    }

    public static int transactionStateIcon(XPayTransactionState state) {
        if (state == null) {
            return R.drawable.ic_question_mark_48_black;
        }
        switch (state) {
            case APPROVED:
                return R.drawable.ic_status_ok_hand_48_black;
            case DECLINED:
                return R.drawable.ic_status_fail_hand_48_black;
            case REVERSAL:
            case EXPIRED:
                return R.drawable.ic_status_nok_48_black;
            case CREATED:
            case ASSIGNED:
            case INPROCESS:
                return R.drawable.ic_info_bubble_48_black;
            default:
                return R.drawable.ic_question_mark_48_black;
        }
    }

    public static int paymentMethodIcon(PaymentMethodEnum method) {
        if (method == null) {
            return R.drawable.ic_question_mark_48_black;
        }
        switch (method) {
            case CARD:
                return R.drawable.ic_card_48_black;
            case MCM:
                return R.drawable.ic_smartphone_48_black;
            case CASH:
                return R.drawable.ic_payment_method_cash;
            default:
                return R.drawable.ic_question_mark_48_black;
        }
    }

    /**
     * @return the icon of a type that reverses money (refund, void), or 0 when the type has none
     */
    public static int transactionTypeIcon(XPayTransactionType type) {
        if (type == XPayTransactionType.REFUND) {
            return R.drawable.ic_transaction_type_refund;
        } else if (type == XPayTransactionType.VOID) {
            return R.drawable.ic_transaction_type_void;
        }
        return 0;
    }

    /**
     * The state icon is shown for every known state; the MCM states that the state filter hides
     * without MCM support are shown for MCM payments only.
     */
    public static boolean isPaymentInfoShown(XPayTransactionState state, PaymentMethodEnum method) {
        if (state == null) {
            return false;
        }
        switch (state) {
            case ASSIGNED:
            case CREATED:
            case INPROCESS:
            case EXPIRED:
                return method == PaymentMethodEnum.MCM;
            default:
                return true;
        }
    }

    public static String paymentMethodSummary(Context context, PaymentMethodEnum method) {
        String methodName = method == null ? "" : context.getString(method.transactionsListTabStringId);
        return context.getString(R.string.transaction_unknown_hint, methodName);
    }

    /**
     * @return the bank name for an MCM acquirer code, or the code itself when the profile does not
     * list it
     */
    public static CharSequence bankName(String acquirerCode) {
        CharSequence[] codes = SmartPosApp.getProfile().getBankCodes();
        CharSequence[] names = SmartPosApp.getProfile().getBankNames();
        for (int i = 0; i < codes.length && i < names.length; i++) {
            if (codes[i].toString().equals(acquirerCode)) {
                return names[i];
            }
        }
        return acquirerCode;
    }

    public static int receiptVisibility(Transaction transaction) {
        return transaction.getReceipts() != null && !transaction.getReceipts().isEmpty() ? View.VISIBLE : View.GONE;
    }
}
