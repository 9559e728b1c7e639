/*
 * Defines the transaction categories the history list can show. Each pairs a payment method and
 * string resource ids with a loader that fetches one page from TransactionProvider and adds
 * matching conditions to an ORMLite Where clause. FINANCIAL spans all payment methods but only the
 * financial types, CARD is card transactions of those types, and SYSTEM is card transactions of
 * every other type. CASH and MCM match on payment method alone. forPaymentMethod maps a
 * PaymentMethodEnum to its categories through a SparseArray keyed by ordinal.
 */
package com.telbelia.mpos.transactions.history;

import android.util.SparseArray;

import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import securetrading.mpos.trust.R;

public enum TransactionsTypeEnum {

    /**
     * FINANCIAL has no payment method, so its page query passes null as the method and its filter
     * adds only the type condition. It uses the five-argument constructor, so its action bar title
     * differs from its description.
     */
    FINANCIAL(null, R.string.all_financial, R.string.financial, R.string.financial, new TransactionLoader() {
        private final XPayTransactionType[] knownTypes = TransactionTypeArrays.knownTypes;

        @Override
        public List<Transaction> loadTransactions(TransactionProvider repository, long offset, long pageSize) {
            return repository.findPageByMethodAndTypes(offset, pageSize, null, TransactionTypeArrays.knownTypes);
        }

        @Override
        public void applyFilter(Where<Transaction, Integer> where) throws SQLException {
            where.in("transactionType", (Object[]) knownTypes);
        }
    }),

    /**
     * The four-argument constructor makes the action bar title equal the description. A list title
     * of 0 makes hasListTitle return false.
     */
    CASH(PaymentMethodEnum.CASH, R.string.cash, 0, new TransactionLoader() {
        @Override
        public List<Transaction> loadTransactions(TransactionProvider repository, long offset, long pageSize) {
            return repository.findPageByMethod(offset, pageSize, PaymentMethodEnum.CASH);
        }

        @Override
        public void applyFilter(Where<Transaction, Integer> where) throws SQLException {
            where.eq("paymentMethod", TransactionsTypeEnum.CASH);
        }
    }),

    CARD(PaymentMethodEnum.CARD, R.string.payment_cards, 0, new TransactionLoader() {
        private final XPayTransactionType[] knownTypes = TransactionTypeArrays.knownTypes;

        @Override
        public List<Transaction> loadTransactions(TransactionProvider repository, long offset, long pageSize) {
            return repository.findPageByMethodAndTypes(offset, pageSize, PaymentMethodEnum.CARD, knownTypes);
        }

        @Override
        public void applyFilter(Where<Transaction, Integer> where) throws SQLException {
            where.eq("paymentMethod", TransactionsTypeEnum.CARD).and().in("transactionType", (Object[]) knownTypes);
        }
    }),

    MCM(PaymentMethodEnum.MCM, R.string.mc_mobile, 0, new TransactionLoader() {
        @Override
        public List<Transaction> loadTransactions(TransactionProvider repository, long offset, long pageSize) {
            return repository.findPageByMethod(offset, pageSize, PaymentMethodEnum.MCM);
        }

        @Override
        public void applyFilter(Where<Transaction, Integer> where) throws SQLException {
            where.eq("paymentMethod", TransactionsTypeEnum.MCM);
        }
    }),

    /**
     * SYSTEM shares the CARD payment method but selects the card transactions whose types are
     * outside the financial set.
     */
    SYSTEM(PaymentMethodEnum.CARD, R.string.service, R.string.others, new TransactionLoader() {
        XPayTransactionType[] otherTypes = TransactionTypeArrays.otherTypes;

        @Override
        public List<Transaction> loadTransactions(TransactionProvider repository, long offset, long pageSize) {
            return repository.findPageByMethodAndTypes(offset, pageSize, PaymentMethodEnum.CARD, otherTypes);
        }

        @Override
        public void applyFilter(Where<Transaction, Integer> where) throws SQLException {
            where.eq("paymentMethod", TransactionsTypeEnum.CARD).and().in("transactionType", (Object[]) otherTypes);
        }
    });

    /**
     * Enum constants are built before the enum's own static fields are set. Keeping the arrays in
     * a separate class means they are initialized on first access from the loaders and are not
     * seen as null.
     */
    private static class TransactionTypeArrays {
        static final XPayTransactionType[] knownTypes;
        static final XPayTransactionType[] otherTypes;

        static {
            // The financial types, in the order that Transaction.financialTypes gives them.
            knownTypes = new XPayTransactionType[Transaction.financialTypes.size()];
            Transaction.financialTypes.toArray(knownTypes);

            // Every XPayTransactionType not in knownTypes, in declaration order. For example,
            // values A, B, C, D with financial types B and D give A and C.
            List<XPayTransactionType> otherTransactionTypesList = new ArrayList<>(Arrays.asList(XPayTransactionType.values()));
            otherTransactionTypesList.removeAll(Arrays.asList(knownTypes));
            otherTypes = otherTransactionTypesList.toArray(new XPayTransactionType[otherTransactionTypesList.size()]);
        }
    }

    private final PaymentMethodEnum paymentMethodEnum;
    private final int descId;
    private final int actionBarTitleId;
    private final int listTitleId;
    private final TransactionLoader transactionLoader;

    TransactionsTypeEnum(PaymentMethodEnum paymentMethodEnum, int descId, int listTitleId, TransactionLoader transactionLoader) {
        // Uses the description id as the action bar title.
        this(paymentMethodEnum, descId, descId, listTitleId, transactionLoader);
    }

    TransactionsTypeEnum(PaymentMethodEnum paymentMethodEnum, int descId, int actionBarTitleId, int listTitleId, TransactionLoader transactionLoader) {
        this.paymentMethodEnum = paymentMethodEnum;
        this.descId = descId;
        this.listTitleId = listTitleId;
        this.transactionLoader = transactionLoader;
        this.actionBarTitleId = actionBarTitleId;
    }

    public static List<TransactionsTypeEnum> forPaymentMethod(PaymentMethodEnum paymentMethodEnum) {
        // Only CARD, MCM and CASH are registered. Any other method gives null here and leads to
        // IllegalArgumentException.
        TransactionsTypeEnum[] result = typesByPaymentMethod.get(paymentMethodEnum.ordinal());
        if (result != null) {
            // Arrays.asList wraps the stored array, so set() on the returned list would change the
            // shared entry, and add or remove throw.
            return Arrays.asList(result);
        }
        throw new IllegalArgumentException("No StatisticsTypeEnum for PaymentMethodEnum " + paymentMethodEnum);
    }

    public int getDescriptionId() {
        return descId;
    }

    public List<Transaction> loadTransactions(TransactionProvider repository, long offset, long pageSize) {
        return transactionLoader.loadTransactions(repository, offset, pageSize);
    }

    public void applyFilter(Where<Transaction, Integer> where) throws SQLException {
        transactionLoader.applyFilter(where);
    }

    public boolean isReversibleInBackground() {
        // A category without a payment method, FINANCIAL, counts as reversible in the background.
        return paymentMethodEnum == null || paymentMethodEnum.isReversibleInBackground;
    }

    public boolean hasListTitle() {
        return listTitleId != 0;
    }

    public int getListTitleId() {
        return listTitleId;
    }

    public int getActionBarTitleId() {
        return actionBarTitleId;
    }

    private interface TransactionLoader {
        List<Transaction> loadTransactions(TransactionProvider repository, long offset, long pageSize);

        void applyFilter(Where<Transaction, Integer> where) throws SQLException;
    }

    /**
     * Keyed by PaymentMethodEnum ordinal. FINANCIAL appears in no entry.
     */
    private static final SparseArray<TransactionsTypeEnum[]> typesByPaymentMethod = new SparseArray<>();

    static {
        // CARD maps to both CARD and SYSTEM, in that order.
        typesByPaymentMethod.put(PaymentMethodEnum.CARD.ordinal(), new TransactionsTypeEnum[]{CARD, SYSTEM});
        typesByPaymentMethod.put(PaymentMethodEnum.MCM.ordinal(), new TransactionsTypeEnum[]{MCM});
        typesByPaymentMethod.put(PaymentMethodEnum.CASH.ordinal(), new TransactionsTypeEnum[]{CASH});
    }
}
