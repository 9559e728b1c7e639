// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage4Charset extends CodePageCharset {
    public CodePage4Charset() {
        super(4, "IBM863");
    }
}
