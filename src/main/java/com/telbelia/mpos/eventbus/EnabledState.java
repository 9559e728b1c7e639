/*
 * Immutable holder carrying a single on/off flag, set once at construction.
 */
package com.telbelia.mpos.eventbus;

public class EnabledState {

    public final boolean enabled;

    public EnabledState(boolean enabled) {
        this.enabled = enabled;
    }
}
