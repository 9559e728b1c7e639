// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage18Charset extends CodePageCharset {
    public CodePage18Charset() {
        super(18, "IBM852");
    }
}
