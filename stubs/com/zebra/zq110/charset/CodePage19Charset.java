// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage19Charset extends PrinterCharset {
    public CodePage19Charset() {
        super(19, "IBM00858");
    }
}
