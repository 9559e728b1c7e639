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

    void addFlags(int mask) {
        flags.set(flags.get() | mask);
        postState();
    }

    void removeFlags(int mask) {
        flags.set(flags.get() & ~mask);
        postState();
    }

    /**
     * True only when every bit in mask is set. For example, hasFlags(12) needs both 4 and 8.
     */
    boolean hasFlags(int mask) {
        return ((flags.get() & mask) == mask);
    }

    @Override
    public String toString() {
        return "SdkStateChanged{" +
                "flags=" + flags.get() +
                '}';
    }
}
