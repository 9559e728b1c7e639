/*
 * Abstract base for tasks that do their work in execute and reach transaction data through the
 * repository given to the constructor.
 */
package com.telbelia.mpos.transactions.sales;

import com.telbelia.mpos.database.TransactionProvider;

abstract class SalesTask {

    private final TransactionProvider repository;

    public SalesTask(TransactionProvider repository) {
        this.repository = repository;
    }

    public abstract void execute();

    protected TransactionProvider getRepository() {
        return repository;
    }
}
