// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage5Charset extends CodePageCharset {
    public CodePage5Charset() {
        super(5, "IBM865");
    }
}
