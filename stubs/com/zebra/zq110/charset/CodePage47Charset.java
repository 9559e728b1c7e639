// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage47Charset extends PrinterCharset {
    public CodePage47Charset() {
        super(47, "windows-1250");
    }
}
