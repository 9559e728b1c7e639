// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.zebra.zq110.charset;

public final class CodePage36Charset extends PrinterCharset {
    public CodePage36Charset() {
        super(36, "IBM855");
    }
}
