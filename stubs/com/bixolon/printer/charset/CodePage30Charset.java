// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage30Charset extends CodePageCharset {
    public CodePage30Charset() {
        super(30, "IBM775");
    }
}
