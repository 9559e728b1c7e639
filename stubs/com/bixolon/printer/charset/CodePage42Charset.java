// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage42Charset extends CodePageCharset {
    public CodePage42Charset() {
        super(42, null);
    }
}
