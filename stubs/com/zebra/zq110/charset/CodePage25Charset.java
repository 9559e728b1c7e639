// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage25Charset extends PrinterCharset {
    public CodePage25Charset() {
        super(25, "windows-1254");
    }
}
