/*
 * Holds hard-coded integer resource identifiers, grouped into terminal ids and string ids. As
 * static final compile-time constants, their values are copied into any class that reads them when
 * that class is compiled.
 */
package com.telbelia.sdk.mpos;

public final class AppResourceIds {

    public static final class TerminalIds {
        public static final int keystore = 2131820544;
        public static final int terminal = 2131820545;
        public static final int terminal_disconnected = 2131820546;
        public static final int wallettest = 2131820547;
    }

    public static final class StringResourceIds {
        public final static int lib_name = 2131886506;
        public final static int payment_register_default_description = 2131886686;
        public final static int sdk_version_name = 2131886779;
        public final static int status_bar_notification_info_overflow = 2131886863;
    }
}
