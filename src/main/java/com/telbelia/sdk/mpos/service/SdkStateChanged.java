package com.telbelia.sdk.mpos.service;

import com.telbelia.sdk.mpos.bus.BusProvider;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Int bit set. Each change posts a new instance holding a copy of the flags, so subscribers get a
 * snapshot that later changes do not alter.
 */
class SdkStateChanged {

    private AtomicInteger flags;

    SdkStateChanged() {
        this.flags = new AtomicInteger();
    }

    private SdkStateChanged(int flags) {
        this.flags = new AtomicInteger(flags);
    }

    // Publishes a snapshot of the current flags on the bus
    private void postState() {
        BusProvider.getBus().post(new SdkStateChanged(flags.get()));
    }

    void addFlags(int count) {
        flags.set(flags.get() | count);
        postState();
    }

    void removeFlags(int count) {
        flags.set(flags.get() & ~count);
        postState();
    }

    /**
     * True only when every bit in count is set. For example, hasFlags(12) needs both 4 and 8.
     */
    boolean hasFlags(int count) {
        return ((flags.get() & count) == count);
    }

    @Override
    public String toString() {
        return "SdkStateChanged{" +
                "flags=" + flags.get() +
                '}';
    }
}
