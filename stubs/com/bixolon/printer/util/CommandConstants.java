// Stand-in for the printer vendor's command table (the vendor library is not served by a registry).
package com.bixolon.printer.util;

/**
 * ESC/POS command bytes the handler sends. CODE_PAGE_n is ESC t n; the three CJK entries select
 * the double-byte code system with FS C n. The user-setting frames (PREFIX ... TERMINATOR,
 * START/END) follow the GS ( E layout, whose replies the handler reads as 0x37 0x20 / 0x37 0x21.
 */
public final class CommandConstants {

    private CommandConstants() {
    }

    public static final byte[] CODE_PAGE_0 = { 0x1B, 0x74, 0 };
    public static final byte[] CODE_PAGE_1 = { 0x1B, 0x74, 1 };
    public static final byte[] CODE_PAGE_2 = { 0x1B, 0x74, 2 };
    public static final byte[] CODE_PAGE_3 = { 0x1B, 0x74, 3 };
    public static final byte[] CODE_PAGE_4 = { 0x1B, 0x74, 4 };
    public static final byte[] CODE_PAGE_5 = { 0x1B, 0x74, 5 };
    public static final byte[] CODE_PAGE_16 = { 0x1B, 0x74, 16 };
    public static final byte[] CODE_PAGE_17 = { 0x1B, 0x74, 17 };
    public static final byte[] CODE_PAGE_18 = { 0x1B, 0x74, 18 };
    public static final byte[] CODE_PAGE_19 = { 0x1B, 0x74, 19 };
    public static final byte[] CODE_PAGE_21 = { 0x1B, 0x74, 21 };
    public static final byte[] CODE_PAGE_22 = { 0x1B, 0x74, 22 };
    public static final byte[] CODE_PAGE_23 = { 0x1B, 0x74, 23 };
    public static final byte[] CODE_PAGE_24 = { 0x1B, 0x74, 24 };
    public static final byte[] CODE_PAGE_25 = { 0x1B, 0x74, 25 };
    public static final byte[] CODE_PAGE_26 = { 0x1B, 0x74, 26 };
    public static final byte[] CODE_PAGE_27 = { 0x1B, 0x74, 27 };
    public static final byte[] CODE_PAGE_28 = { 0x1B, 0x74, 28 };
    public static final byte[] CODE_PAGE_29 = { 0x1B, 0x74, 29 };
    public static final byte[] CODE_PAGE_30 = { 0x1B, 0x74, 30 };
    public static final byte[] CODE_PAGE_31 = { 0x1B, 0x74, 31 };
    public static final byte[] CODE_PAGE_33 = { 0x1B, 0x74, 33 };
    public static final byte[] CODE_PAGE_34 = { 0x1B, 0x74, 34 };
    public static final byte[] CODE_PAGE_35 = { 0x1B, 0x74, 35 };
    public static final byte[] CODE_PAGE_36 = { 0x1B, 0x74, 36 };
    public static final byte[] CODE_PAGE_37 = { 0x1B, 0x74, 37 };
    public static final byte[] CODE_PAGE_38 = { 0x1B, 0x74, 38 };
    public static final byte[] CODE_PAGE_39 = { 0x1B, 0x74, 39 };
    public static final byte[] CODE_PAGE_40 = { 0x1B, 0x74, 40 };
    public static final byte[] CODE_PAGE_41 = { 0x1B, 0x74, 41 };
    public static final byte[] CODE_PAGE_42 = { 0x1B, 0x74, 42 };
    public static final byte[] CODE_PAGE_47 = { 0x1B, 0x74, 47 };

    public static final byte[] CODE_PAGE_124 = { 0x1C, 0x43, 0x02 };
    public static final byte[] CODE_PAGE_125 = { 0x1C, 0x43, 0x03 };
    public static final byte[] CODE_PAGE_127 = { 0x1C, 0x43, 0x01 };

    public static final byte[] PREFIX = { 0x1D, 0x28, 0x45 };
    public static final byte[] COMMAND_PREFIX = { 0x03, 0x00, 0x01 };
    public static final byte[] SEPARATOR = { 0x1C };
    public static final byte[] TRAILER = { 0x04, 0x00, 0x02 };
    public static final byte[] TERMINATOR = { 0x00 };
    public static final byte[] ACK = { 0x06 };
    public static final byte[] START = { 0x1D, 0x28, 0x45, 0x0A, 0x00, 0x05 };
    public static final byte[] END = { 0x00 };
    // GS I 67: the printer answers '_' model name NUL.
    public static final byte[] CONNECT_CMD = { 0x1D, 0x49, 0x43 };
    // GS I 66: the printer answers '_' maker name NUL once all bytes before it are printed.
    public static final byte[] MAKER_CMD = { 0x1D, 0x49, 0x42 };
    // DLE EOT 2 / 4: offline cause and paper sensor status, one byte each.
    public static final byte[] STATUS_OFFLINE = { 0x10, 0x04, 0x02 };
    public static final byte[] STATUS_PAPER = { 0x10, 0x04, 0x04 };
}
