// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage41Charset extends PrinterCharset {
    public CodePage41Charset() {
        super(41, "windows-1258");
    }
}
