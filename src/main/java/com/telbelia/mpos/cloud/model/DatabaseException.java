/*
 * Checked exception carrying only a message; NextDocumentNumbers throws it when a header lookup
 * returns null.
 */
package com.telbelia.mpos.cloud.model;

public class DatabaseException extends Exception {

    public DatabaseException(String message) {
        super(message);
    }
}
