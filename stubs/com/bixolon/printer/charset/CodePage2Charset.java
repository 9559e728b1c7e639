// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage2Charset extends CodePageCharset {
    public CodePage2Charset() {
        super(2, "IBM850");
    }
}
