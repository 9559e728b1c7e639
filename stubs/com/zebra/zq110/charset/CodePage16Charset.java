// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage16Charset extends PrinterCharset {
    public CodePage16Charset() {
        super(16, "windows-1252");
    }
}
