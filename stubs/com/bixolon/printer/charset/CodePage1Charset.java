// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage1Charset extends CodePageCharset {
    public CodePage1Charset() {
        super(1, "JIS_X0201");
    }
}
