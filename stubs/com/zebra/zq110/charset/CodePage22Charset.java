// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage22Charset extends PrinterCharset {
    public CodePage22Charset() {
        super(22, "IBM864");
    }
}
