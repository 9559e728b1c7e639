// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage31Charset extends CodePageCharset {
    public CodePage31Charset() {
        super(31, "TIS-620");
    }
}
