// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage38Charset extends CodePageCharset {
    public CodePage38Charset() {
        super(38, "ISO-8859-7");
    }
}
