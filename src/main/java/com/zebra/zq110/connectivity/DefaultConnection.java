/*
 * A ConnectionBase subclass whose constructor gives the base class no handler.
 */
package com.zebra.zq110.connectivity;

public final class DefaultConnection extends ConnectionBase {
    protected DefaultConnection() {
        super(null);
    }
}
