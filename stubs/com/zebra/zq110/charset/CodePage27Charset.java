// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage27Charset extends PrinterCharset {
    public CodePage27Charset() {
        super(27, "x-IBM1098");
    }
}
