// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A printer code page (selected with ESC t n) as a charset: one byte per character. The byte
 * table is the platform charset with the same layout; a page the platform has no table for
 * (Khmer, for one) encodes ASCII only and sends '?' for the rest.
 */
public abstract class PrinterCharset extends Charset {

    private final Charset table;

    protected PrinterCharset(int page, String tableName) {
        super("x-printer-page-" + page, null);
        table = tableName != null && Charset.isSupported(tableName) ? Charset.forName(tableName) : StandardCharsets.US_ASCII;
    }

    @Override
    public boolean contains(Charset cs) {
        return cs == this || table.contains(cs);
    }

    @Override
    public CharsetDecoder newDecoder() {
        return table.newDecoder();
    }

    @Override
    public CharsetEncoder newEncoder() {
        return table.newEncoder();
    }
}
