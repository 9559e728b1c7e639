// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage29Charset extends PrinterCharset {
    public CodePage29Charset() {
        super(29, "x-IBM737");
    }
}
