// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage35Charset extends PrinterCharset {
    public CodePage35Charset() {
        super(35, "TIS-620");
    }
}
