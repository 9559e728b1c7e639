// Stand-in for the printer vendor's font download helper (the vendor library is not served by a registry).
package com.bixolon.printer.util;

public final class FontLoader {

    private FontLoader() {
    }

    /**
     * The font files hold the printer's download stream as is, so the bytes are sent unchanged.
     */
    public static byte[] parseFont(byte[] font) {
        return font == null ? new byte[0] : font;
    }
}
