/*
 * Wraps ORMLite DAOs for transactions and their receipts behind query and write methods that catch
 * SQLException, log it and return a sentinel instead: 0 for writes, -1 for counts, null for
 * lookups and lists, or an empty iterator. The DAOs are fetched once in the constructor. Most
 * finders build a QueryBuilder, chain Where clauses and run the prepared query. The statistics
 * finders share applyFilter, which leaves a trailing and() that the caller must close with a date
 * clause. Creating a card sale also refreshes the batch-close notification, using the same
 * card-sale test as the card-sale finders.
 */
package com.telbelia.mpos.database;

import android.content.Context;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.model.StatisticFilter;
import com.telbelia.mpos.model.receipt.DocumentHeader;
import com.telbelia.mpos.model.receipt.DocumentItem;
import com.telbelia.mpos.model.receipt.DocumentPayment;
import com.telbelia.mpos.model.receipt.ReceiptLogo;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.util.CloseBatchTracker;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class TransactionProvider implements EntityProvider<Transaction> {

    private static final String logTag = Log2.shortTagOf(TransactionProvider.class);

    /**
     * Primary table DAO keyed by integer id; every finder except countByReceiptLogo goes through
     * it.
     */
    Dao<Transaction, Integer> transactionDao;
    /**
     * Receipt DAO, obtained from getTransactionEntryDao and used only to count receipts by logo.
     */
    Dao<TransactionReceipt, Integer> receiptDao;

    public TransactionProvider(Context context) {
        // Both DAOs come from the same helper; a failure is rethrown as IllegalStateException, so
        // no instance exists without its DAOs.
        try {
            DaoProvider helper = new DatabaseHelperProvider().getHelper(context);
            transactionDao = helper.getTransactionDao();
            receiptDao = helper.getTransactionEntryDao();
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to create TransactionsProvider instance", e);
            throw new IllegalStateException("Unable to create TransactionsProvider instance", e);
        }
    }

    /**
     * Adds an equality or IN clause for each non-null filter property, each followed by and(), so
     * the Where always ends open and the caller must append one more clause before preparing. With
     * fields set, only those columns are selected, so the other fields of returned rows are not
     * loaded.
     */
    private void applyFilter(StatisticFilter filter, QueryBuilder<Transaction, Integer> queryBuilder, Where<Transaction, Integer> where)
            throws SQLException {

        if (filter.fields != null) {
            queryBuilder.selectColumns(filter.fields);
        }

        if (filter.method != null) {
            where.eq("paymentMethod", filter.method).and();
        }

        // The cast passes the types array as the varargs itself rather than as one element, so a
        // filter with two types yields an IN with two values.
        if (filter.types != null) {
            where.in("transactionType", (Object[]) filter.types).and();
        }

        if (filter.state != null) {
            where.eq("state", filter.state).and();
        }

        if (filter.currency != null) {
            where.eq("currencyCode", filter.currency).and();
        }
    }

    @Override
    public int create(Transaction transaction) {
        // Returns the DAO's row count, or 0 on failure; the batch-close notification is refreshed
        // only after a successful insert of a card sale.
        try {
            int result = transactionDao.create(transaction);
            if (isCardSale(transaction)) {
                CloseBatchTracker.getInstance().updateNotification();
            }
            return result;
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to create new Transaction in database. transaction=" + transaction, e);
            return 0;
        }
    }

    /**
     * Counts receipt rows, not transactions, whose logo column matches; setCountOf turns the
     * prepared query into a COUNT so countOf can run it. Returns -1 on failure.
     */
    public long countByReceiptLogo(ReceiptLogo receiptLogo) {
        try {
            QueryBuilder<TransactionReceipt, Integer> qb = receiptDao.queryBuilder();
            qb.where().eq("logo", receiptLogo);
            qb.setCountOf(true);
            PreparedQuery<TransactionReceipt> prepare = qb.prepare();
            return receiptDao.countOf(prepare);
        } catch (SQLException e) {
            Log2.error(logTag, "Cannot get count of transactions with receiptLogo=" + receiptLogo, e);
            return -1;
        }
    }

    /**
     * Primary-key lookup; null when absent or on failure.
     */
    public Transaction findById(Integer transactionId) {
        try {
            return transactionDao.queryForId(transactionId);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get Transaction by id from database. transactionId=" + transactionId, e);
            return null;
        }
    }

    /**
     * Matches MCM rows by paymentId; no order is set, so if several match, queryForFirst returns
     * whichever row the database yields first.
     */
    public Transaction findMcmById(Long transactionId) {
        try {
            QueryBuilder<Transaction, Integer> qb = transactionDao.queryBuilder();
            qb.where().eq("paymentMethod", PaymentMethodEnum.MCM).and().eq("paymentId", transactionId);
            PreparedQuery<Transaction> prepare = qb.prepare();
            return transactionDao.queryForFirst(prepare);

        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get MCM Transaction by id from database. transactionId=" + transactionId, e);
            return null;
        }
    }

    public Transaction findByCardPaymentId(String eftTransactionId) {
        try {
            QueryBuilder<Transaction, Integer> qb = transactionDao.queryBuilder();
            qb.where().eq("paymentMethod", PaymentMethodEnum.CARD).and().eq("paymentIdCard", eftTransactionId);
            // Newest first, so when several card rows share the EFT id the most recent one is
            // returned.
            qb.orderBy("date", false);
            PreparedQuery<Transaction> prepare = qb.prepare();
            return transactionDao.queryForFirst(prepare);

        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get Transaction matching selected paymentIdCard. eftId=" + eftTransactionId, e);
            return null;
        }
    }

    public Transaction findFirstCardSaleAfter(Date date) {
        try {
            QueryBuilder<Transaction, Integer> qb = transactionDao.queryBuilder();
            // Uses the same card-sale test as isCardSale and countCardSales; gt makes the bound
            // exclusive, so a sale dated exactly at date is skipped.
            qb.where().eq("paymentMethod", PaymentMethodEnum.CARD).and().gt("date", date).and().isNotNull("paymentIdCard").and().eq
                    ("transactionType", XPayTransactionType.SALE);
            // Ascending date with limit 1 yields the earliest matching sale; an empty result maps
            // to null.
            qb.orderByRaw("`date` ASC");
            qb.limit(1L);
            PreparedQuery<Transaction> prepare = qb.prepare();
            List<Transaction> results = transactionDao.query(prepare);
            return results.isEmpty() ? null : results.get(0);

        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get first Eft transaction after selected date from DB. selectedDate=" + date, e);
            return null;
        }
    }

    /**
     * Applies the common filter, then closes its open and() with a date range; SQL BETWEEN
     * includes both dateFrom and dateTo. The caller owns the returned iterator and must close it
     * to release the cursor. On failure an empty iterator is returned instead of null, so callers
     * can loop without a null check.
     */
    public CloseableIterator<Transaction> iterateFiltered(StatisticFilter filter) {
        try {
            QueryBuilder<Transaction, Integer> queryBuilder = transactionDao.queryBuilder();
            Where<Transaction, Integer> where = queryBuilder.where();
            applyFilter(filter, queryBuilder, where);

            where.between("date", filter.dateFrom, filter.dateTo);

            return queryBuilder.iterator();
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get Transactions matching filter from database. filter=" + filter, e);
            return new EmptyCloseableIterator<>();
        }
    }

    /**
     * Null on failure, which callers can tell apart from an empty table.
     */
    public List<Transaction> findAll() {
        try {
            return transactionDao.queryForAll();
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get all Transactions from database.", e);
            return null;
        }
    }

    /**
     * Total row count, or -1 on failure.
     */
    public long count() {
        try {
            return transactionDao.countOf();
        } catch (SQLException e) {
            Log2.error(logTag, "Cannot get count of all transactions stored in DB.", e);
            return -1;
        }
    }

    /**
     * Counts rows meeting the isCardSale test: card method, non-null paymentIdCard and SALE type.
     */
    public long countCardSales() {
        try {
            QueryBuilder<Transaction, Integer> qb = transactionDao.queryBuilder();
            qb.where().eq("paymentMethod", PaymentMethodEnum.CARD).and().isNotNull("paymentIdCard").and().eq("transactionType", XPayTransactionType
                    .SALE);
            qb.setCountOf(true);
            PreparedQuery<Transaction> prepare = qb.prepare();
            return transactionDao.countOf(prepare);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get count of Eft transactions from DB.", e);
            return -1;
        }
    }

    public List<Transaction> findPage(final long offset, final long count) {
        // Negative arguments are rejected before any query runs.
        if (offset < 0 || count < 0) {
            throw new IllegalArgumentException("arguments from and count must be bigger or equal to zero!");
        }

        try {
            final QueryBuilder<Transaction, Integer> qb = transactionDao.queryBuilder();

            // Sorting by id after date keeps ties in a fixed order, so pages neither overlap nor
            // skip rows; for example, offset 20 with count 10 returns the 21st to 30th newest
            // rows.
            qb.orderByRaw("`date` DESC, `id` desc").limit(count).offset(offset);
            final PreparedQuery<Transaction> prepare = qb.prepare();
            return transactionDao.query(prepare);
        } catch (SQLException e) {
            Log2.error(logTag,
                       "Unable to get Transactions ordered by date from DB starting on offset " + offset + ", count=" + count + ".", e);
            return null;
        }
    }

    /**
     * Passes no types, so the type filter is off and a null method falls through to findPage.
     */
    public List<Transaction> findPageByMethod(final long offset, final long count, final PaymentMethodEnum paymentMethod) {
        return findPageByMethodAndTypes(offset, count, paymentMethod);
    }

    public List<Transaction> findPageByMethodAndTypes(final long offset, final long count, final PaymentMethodEnum paymentMethod,
                                                      final XPayTransactionType... types) {
        if (offset < 0 || count < 0) {
            throw new IllegalArgumentException("arguments from and count must be bigger or equal to zero!");
        }
        // Null and empty varargs both mean no type filter.
        final boolean filterTypes = types != null && types.length > 0;
        // Without any filter, the plain page query is reused.
        if (paymentMethod == null && !filterTypes) {
            return findPage(offset, count);
        }

        try {
            final QueryBuilder<Transaction, Integer> qb = transactionDao.queryBuilder();
            Where<Transaction, Integer> where = qb.where();

            if (paymentMethod != null) {
                where.eq("paymentMethod", paymentMethod);
                // The and() joining the two clauses is added only when both exist, since a
                // trailing and() would leave the Where incomplete.
                if (filterTypes) {
                    where.and();
                }

            }
            if (filterTypes) {
                where.in("transactionType", (Object[]) types);
            }

            // Same ordering and paging as findPage, so filtered and unfiltered pages line up.
            qb.orderByRaw("`date` DESC, `id` desc").limit(count).offset(offset);
            final PreparedQuery<Transaction> prepare = qb.prepare();
            return transactionDao.query(prepare);
        } catch (SQLException e) {
            Log2.error(logTag,
                       "Unable to get Transactions ordered by date from DB starting on offset " + offset + ", count=" + count + ", " +
                       "paymentMethod=" + paymentMethod + ".", e);
            return null;
        }
    }

    /**
     * Runs a query built from queryBuilder(); null on failure.
     */
    public List<Transaction> runQuery(PreparedQuery<Transaction> query) {
        try {
            return transactionDao.query(query);
        } catch (SQLException e) {
            Log2.error(logTag, "Cannot execute prepared query. query=" + query, e);
            return null;
        }
    }

    public List<Transaction> findAllSorted() {
        try {
            QueryBuilder<Transaction, Integer> qb = transactionDao.queryBuilder();
            // Whole table, newest first, with id breaking ties on equal dates.
            qb.orderByRaw("`date` DESC, `id` desc");
            PreparedQuery<Transaction> prepare = qb.prepare();
            return transactionDao.query(prepare);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get all Transactions ordered by date from DB.", e);
            return null;
        }
    }

    public Transaction findLastPurchase() {
        try {
            // Takes the row with the latest date from the whole table; null when the table is
            // empty or on failure.
            QueryBuilder<Transaction, Integer> qb = transactionDao.queryBuilder();
            qb.orderBy("date", false);
            return qb.queryForFirst();
        } catch (SQLException e) {
            Log2.error(logTag, "Cannot obtain last approved purchase", e);
            return null;
        }
    }

    public List<Transaction> findOlderThan(Date date) {
        try {
            QueryBuilder<Transaction, Integer> qb = transactionDao.queryBuilder();
            // lt keeps only rows strictly earlier than date.
            qb.where().lt("date", date);
            PreparedQuery<Transaction> prepare = qb.prepare();
            return transactionDao.query(prepare);

        } catch (SQLException e) {
            Log2.error(logTag, "Cannot get all transactions older than selected date. date=" + date, e);
            return null;
        }
    }

    /**
     * Counts the same rows that findOlderThan returns, or -1 on failure.
     */
    public long countOlderThan(Date date) {
        try {
            QueryBuilder<Transaction, Integer> qb = transactionDao.queryBuilder();
            qb.setCountOf(true);
            qb.where().lt("date", date);
            PreparedQuery<Transaction> prepare = qb.prepare();
            return transactionDao.countOf(prepare);

        } catch (SQLException e) {
            Log2.error(logTag, "Cannot get count of transactions older than selected date. date=" + date, e);
            return -1;
        }
    }

    /**
     * Value holder for findForReversal: a payment method plus optional period bounds; the outer
     * class reads the private fields directly.
     */
    public static class PeriodFilter {
        private final PaymentMethodEnum paymentMethod;
        private final Date from;
        private final Date to;

        public PeriodFilter(PaymentMethodEnum paymentMethod, Date from, Date to) {
            this.paymentMethod = paymentMethod;
            this.from = from;
            this.to = to;
        }
    }

    /**
     * Rows of the filter's payment method dated within its period (from inclusive, to exclusive,
     * null for open); excludedIds removes rows already known to the caller from the result.
     */
    public List<Transaction> findForReversal(PeriodFilter filter, Iterable<Integer> excludedIds) {
        try {
            QueryBuilder<Transaction, Integer> qb = transactionDao.queryBuilder();
            // Only rows with a paymentId and the reversal flag set qualify. Every clause is joined
            // by and(), and each optional bound prepends its own and(), so the chain never ends
            // open whichever bounds are null. SelectArg binds the values as query arguments.
            Where<Transaction, Integer> where = qb.where();
            where.isNotNull("paymentId").and().eq("reversal", true).and().notIn("id", excludedIds)
                    .and().eq("paymentMethod", new SelectArg(filter.paymentMethod));
            if (filter.from != null) {
                where.and().ge("date", new SelectArg(filter.from));
            }
            if (filter.to != null) {
                where.and().lt("date", new SelectArg(filter.to));
            }
            PreparedQuery<Transaction> prepare = qb.prepare();
            return transactionDao.query(prepare);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get Transactions for reverse from database", e);
            return null;
        }
    }

    /**
     * Same filter as iterateFiltered, but lt closes the chain so only rows strictly before
     * dateFrom qualify; ordering newest first gives the last such row, or null.
     */
    public Transaction findLastBefore(StatisticFilter filter) {
        try {
            QueryBuilder<Transaction, Integer> queryBuilder = transactionDao.queryBuilder();
            Where<Transaction, Integer> where = queryBuilder.where();
            applyFilter(filter, queryBuilder, where);

            where.lt("date", filter.dateFrom);
            queryBuilder.orderBy("date", false);

            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get Transactions matching filter from database. filter=" + filter, e);
            return null;
        }

    }

    private boolean isCardSale(Transaction transaction) {
        // A null transaction or a non-card method returns false before the other fields are read.
        if (transaction == null) return false;
        boolean isCardTransaction = transaction.getPaymentMethod() == PaymentMethodEnum.CARD;
        if (!isCardTransaction) return false;
        if (transaction.getPaymentIdCard() == null) return false;

        // card sale transaction without existing payment ID should be treated as non-card transaction
        return (transaction.getTransactionType() == XPayTransactionType.SALE);
    }

    @Override
    public int delete(Transaction transaction) {
        // Clears the header's item and payment collections and deletes the header before the
        // transaction row; the header DAO comes from the application context, not the
        // constructor's context. If deleting the header throws, the transaction row is kept and 0
        // is returned.
        try {
            DocumentHeader header = transaction.getDocumentHeader();
            if (header != null) {

                Collection<DocumentItem> items = header.getItems();
                if (items != null) {
                    items.clear();
                }

                Collection<DocumentPayment> payments = header.getPayments();
                if (payments != null) {
                    payments.clear();
                }

                DaoProvider helper = new DatabaseHelperProvider().getHelper(SmartPosApp.getContext());
                helper.getDocumentHeaderDao().delete(header);

            }
            return transactionDao.delete(transaction);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to delete Transaction from database. transaction=" + transaction, e);
            return 0;
        }
    }

    /**
     * Rows updated, or 0 on failure.
     */
    public int update(Transaction transaction) {
        try {
            return transactionDao.update(transaction);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to update Transaction in database. transaction=" + transaction, e);
            return 0;
        }
    }

    /**
     * Inserts or updates by id and returns the DAO's status, or null on failure.
     */
    public Dao.CreateOrUpdateStatus save(Transaction transaction) {
        try {
            return transactionDao.createOrUpdate(transaction);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to create new Transaction in database. transaction=" + transaction, e);
            return null;
        }
    }

    /**
     * A fresh builder for callers that compose their own query and run it with runQuery.
     */
    public QueryBuilder<Transaction, Integer> queryBuilder() {
        return transactionDao.queryBuilder();
    }
}
