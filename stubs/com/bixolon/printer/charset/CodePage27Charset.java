// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage27Charset extends CodePageCharset {
    public CodePage27Charset() {
        super(27, "x-IBM1098");
    }
}
