// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage23Charset extends CodePageCharset {
    public CodePage23Charset() {
        super(23, "TIS-620");
    }
}
