/*
 * A ConnectionBase subclass that passes a null handler to the base class.
 */
package com.zebra.zq110.connectivity;

public final class NullConnection extends ConnectionBase {
    private static final String TAG = NullConnection.class.getSimpleName();
    
    protected NullConnection() {
        super(null);
    }
}
