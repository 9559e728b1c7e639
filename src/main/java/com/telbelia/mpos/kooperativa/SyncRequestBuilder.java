/*
 * Fluent builder: create makes a fresh instance, and withOption and build each return that same
 * instance unchanged.
 */
package com.telbelia.mpos.kooperativa;

public class SyncRequestBuilder {

    public static SyncRequestBuilder create() {
        return new SyncRequestBuilder();
    }

    public SyncRequestBuilder withOption(Object option) {
        return this;
    }

    public SyncRequestBuilder build() {
        return this;
    }
}
