// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage3Charset extends PrinterCharset {
    public CodePage3Charset() {
        super(3, "IBM860");
    }
}
