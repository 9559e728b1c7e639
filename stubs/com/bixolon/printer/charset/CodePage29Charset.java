// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage29Charset extends CodePageCharset {
    public CodePage29Charset() {
        super(29, "x-IBM737");
    }
}
