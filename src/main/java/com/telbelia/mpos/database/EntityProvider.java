package com.telbelia.mpos.database;

/**
 * Raw-type implementers take Object and cast.
 */
public interface EntityProvider<T> {

    int create(T entity);

    int delete(T entity);

}
