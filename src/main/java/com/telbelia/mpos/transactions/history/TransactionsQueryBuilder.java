/*
 * Turns a TransactionsFilter and a list type into an ORMLite query on transactions, newest first,
 * and renders the SQL string once when it is built. Each active criterion is joined with AND
 * through andWhere, and the type filter is always added last. Pages are fetched with prepareRange,
 * while equality and hash use the stored SQL, so callers can tell whether a new filter changes the
 * query.
 */
package com.telbelia.mpos.transactions.history;

import com.telbelia.mpos.helpers.TransactionLabels;
import com.telbelia.mpos.model.transaction.Transaction;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

/**
 * Builds Get transactions query by applying the filter and the transaction type.
 * The prepared SQL string is kept so that two builders can be compared.
 */
public class TransactionsQueryBuilder {

    private final QueryBuilder<Transaction, Integer> queryBuilder;
    private final String sql;

    public TransactionsQueryBuilder(QueryBuilder<Transaction, Integer> queryBuilder, TransactionsFilter filter, TransactionsTypeEnum type)
            throws SQLException {
        Where<Transaction, Integer> where = queryBuilder.where();

        if (filter.hasTransactionType()) {
            // The enum value is bound as a column value, not concatenated into the SQL.
            andWhere(where).eq("transactionType", filter.getTransactionType());
        }
        if (filter.hasState()) {
            andWhere(where).eq("state", filter.getState());
        }
        if (filter.getDateFrom().isEnabled() && filter.getDateTo().isEnabled()) {
            // With both ends enabled, the range runs from TransactionLabels.dayBoundary of the
            // from-date with true to that of the to-date with false.
            andWhere(where).between("date", TransactionLabels.dayBoundary(filter.getDateFrom(), true),
                                    TransactionLabels.dayBoundary(filter.getDateTo(), false));
        } else if (filter.getDateFrom().isEnabled()) {
            andWhere(where).ge("date", TransactionLabels.dayBoundary(filter.getDateFrom(), true));
        } else if (filter.getDateTo().isEnabled()) {
            andWhere(where).le("date", TransactionLabels.dayBoundary(filter.getDateTo(), false));
        }
        if (filter.hasVariableSymbol()) {
            // Wildcards on both sides give a substring match, so "12" matches "A123".
            andWhere(where).like("variableSymbol", "%" + filter.getVariableSymbol() + "%");
        }
        if (filter.hasMinAmount() && filter.hasMaxAmount()) {
            // The amount compared is tip plus amount, with a null tip counted as 0, cast to real.
            // The bounds are inlined from BigDecimal.toString. For example, amount 10 with no tip
            // passes min 5 and max 15.
            andWhere(where).raw("cast(coalesce(tipAmount,0) + amount  as real) >= cast(" + filter.getMinAmount().toString() +
                                        " as real) and cast(coalesce(tipAmount,0) + amount  as real) <= cast(" +
                                        filter.getMaxAmount().toString() + " as real)");
        } else if (filter.hasMinAmount()) {
            andWhere(where).raw("cast(coalesce(tipAmount,0) + amount as real) >= cast(" + filter.getMinAmount().toString() + " as real)");
        } else if (filter.hasMaxAmount()) {
            andWhere(where).raw("cast(coalesce(tipAmount,0) + amount  as real) <= cast(" + filter.getMaxAmount().toString() + " as real)");
        }

        // join the type filter with AND when a condition precedes it
        andWhere(where);
        // When earlier conditions exist, the Where has a pending AND here, and applyFilter must
        // add the clause that completes it.
        type.applyFilter(where);

        // Newest transactions come first, which fixes the order that offset and limit page over.
        queryBuilder.orderByRaw("date DESC");

        this.queryBuilder = queryBuilder;
        // The SQL is captured before any offset or limit is set, so equality ignores paging.
        this.sql = queryBuilder.prepareStatementString();
    }

    /**
     * When and() throws IllegalStateException, the catch treats it as having no earlier clause and
     * returns the Where unchanged, so the first condition is added without AND.
     */
    private Where<Transaction, Integer> andWhere(Where<Transaction, Integer> where) {
        try {
            return where.and();
        } catch (IllegalStateException ignored) {
        }

        return where;

    }

    public PreparedQuery<Transaction> prepareRange(long offset, long limit) throws SQLException {
        // Offset and limit are set on the shared builder, so each call replaces the previous page;
        // offset 40 with limit 20 yields rows 41 to 60.
        return queryBuilder.offset(offset).limit(limit).prepare();
    }

    /**
     * Compares the prepared SQL statements.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TransactionsQueryBuilder that = (TransactionsQueryBuilder) o;

        // Equal SQL means equal builders, even when they were built from different filter objects.
        return sql != null ? sql.equals(that.sql) : that.sql == null;

    }

    @Override
    public int hashCode() {
        return sql != null ? sql.hashCode() : 0;
    }
}
