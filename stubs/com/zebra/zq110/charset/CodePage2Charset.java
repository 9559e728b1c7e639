// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage2Charset extends PrinterCharset {
    public CodePage2Charset() {
        super(2, "IBM850");
    }
}
