/*
 * Acts as an ORMLite CloseableIterator that never holds an element. Every cursor-style lookup
 * returns null, hasNext reports false, closing does nothing, and next and remove throw
 * UnsupportedOperationException. Callers can therefore treat "no results" like any other iterator
 * without a database cursor behind it.
 */
package com.telbelia.mpos.database;

import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

/**
 * Empty implementation of {@link com.j256.ormlite.dao.CloseableIterator}.
 */
class EmptyCloseableIterator<T> implements CloseableIterator<T> {
    /**
     * Used only to name the class in the exception messages.
     */
    private static final String logTag = Log2.shortTagOf(EmptyCloseableIterator.class);

    @Override
    public void close() {
        // nothing to close
    }

    @Override
    public void closeQuietly() {
        // nothing to close
    }

    @Override
    public T first() throws SQLException {
        // A null from any positioning method means there is no row at that position.
        return null;
    }

    @Override
    public T moveRelative(int offset) throws SQLException {
        return null;
    }

    @Override
    public T moveAbsolute(int position) throws SQLException {
        return null;
    }

    @Override
    public T nextThrow() throws SQLException {
        return null;
    }

    @Override
    public T previous() throws SQLException {
        return null;
    }

    @Override
    public DatabaseResults getRawResults() {
        // There are no raw results, because no query stands behind this iterator.
        return null;
    }

    @Override
    public T current() throws SQLException {
        return null;
    }

    @Override
    public void moveToNext() {
        // do nothing
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public T next() {
        // Loops guarded by hasNext never reach this, since hasNext returns false.
        throw new UnsupportedOperationException(logTag + " does not support #next");
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException(logTag + " does not support #remove");
    }
}
