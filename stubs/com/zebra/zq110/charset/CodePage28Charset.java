// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage28Charset extends PrinterCharset {
    public CodePage28Charset() {
        super(28, "windows-1251");
    }
}
