// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage37Charset extends CodePageCharset {
    public CodePage37Charset() {
        super(37, "IBM857");
    }
}
