// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage1Charset extends PrinterCharset {
    public CodePage1Charset() {
        super(1, "JIS_X0201");
    }
}
