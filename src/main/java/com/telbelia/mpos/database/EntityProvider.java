package com.telbelia.mpos.database;

/**
 * Implementers use the raw type, so both methods take Object and cast.
 */
public interface EntityProvider<T, ID> {

    int create(T entity);

    int delete2(T entity);

}
