// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage17Charset extends CodePageCharset {
    public CodePage17Charset() {
        super(17, "IBM866");
    }
}
