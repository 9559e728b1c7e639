// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage39Charset extends CodePageCharset {
    public CodePage39Charset() {
        super(39, "TIS-620");
    }
}
