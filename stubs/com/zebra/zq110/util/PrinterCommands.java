// Stand-in for the printer vendor's command table (the vendor library is not served by a registry).
package com.zebra.zq110.util;

public final class PrinterCommands {

    private PrinterCommands() {
    }

    // GS I 67: the printer answers '_' model name NUL.
    public static final byte[] IDENTIFY_PRINTER = { 0x1D, 0x49, 0x43 };
    // GS I 66: the printer answers '_' maker name NUL once all bytes before it are printed.
    public static final byte[] IDENTIFY_MAKER = { 0x1D, 0x49, 0x42 };
    // DLE EOT 2 / 4: offline cause and paper sensor status, one byte each.
    public static final byte[] STATUS_OFFLINE = { 0x10, 0x04, 0x02 };
    public static final byte[] STATUS_PAPER = { 0x10, 0x04, 0x04 };
    // GS ( E reads of the card reader's track sentinels; the printer answers '7' 0x81 track
    // start-sentinel 0x1F end-sentinel NUL.
    public static final byte[] READ_MSR_SENTINEL_1 = { 0x1D, 0x28, 0x45, 0x02, 0x00, 0x06, 0x01 };
    public static final byte[] READ_MSR_SENTINEL_2 = { 0x1D, 0x28, 0x45, 0x02, 0x00, 0x06, 0x02 };
    public static final byte[] READ_MSR_SENTINEL_3 = { 0x1D, 0x28, 0x45, 0x02, 0x00, 0x06, 0x03 };
}
