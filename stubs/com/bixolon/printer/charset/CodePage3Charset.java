// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage3Charset extends CodePageCharset {
    public CodePage3Charset() {
        super(3, "IBM860");
    }
}
