// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage34Charset extends PrinterCharset {
    public CodePage34Charset() {
        super(34, "TIS-620");
    }
}
