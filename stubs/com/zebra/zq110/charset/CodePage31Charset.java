// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage31Charset extends PrinterCharset {
    public CodePage31Charset() {
        super(31, "TIS-620");
    }
}
