// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage38Charset extends PrinterCharset {
    public CodePage38Charset() {
        super(38, "ISO-8859-7");
    }
}
