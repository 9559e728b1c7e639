// Stand-in for the printer vendor's build flags (the vendor library is not served by a registry).
package com.zebra.zq110;

public final class Config {

    public static final boolean DEBUG = false;

    private Config() {
    }
}
