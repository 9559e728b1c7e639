/*
 * Wraps a SQLException as a checked CloudException, keeping it as the cause.
 */
package com.telbelia.mpos.cloud.exception;

import java.sql.SQLException;

public class CloudDatabaseException extends CloudException {

    public CloudDatabaseException(SQLException cause) {
        super(cause);
    }
}
