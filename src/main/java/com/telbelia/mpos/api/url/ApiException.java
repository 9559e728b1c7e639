/*
 * Checked exception whose busy flag is returned by isValid and becomes includeResult when
 * ApiRequestActivity bails out.
 */
package com.telbelia.mpos.api.url;

public class ApiException extends Exception implements Checkable {

    private boolean busy;

    ApiException(String message, boolean busy) {
        super(message);
        this.busy = busy;
    }

    @Override
    public boolean isValid() {
        return busy;
    }
}
