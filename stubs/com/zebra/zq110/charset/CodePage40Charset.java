// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage40Charset extends PrinterCharset {
    public CodePage40Charset() {
        super(40, "windows-1256");
    }
}
