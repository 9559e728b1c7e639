// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage23Charset extends PrinterCharset {
    public CodePage23Charset() {
        super(23, "TIS-620");
    }
}
