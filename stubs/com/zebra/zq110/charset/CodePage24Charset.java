// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage24Charset extends PrinterCharset {
    public CodePage24Charset() {
        super(24, "windows-1253");
    }
}
