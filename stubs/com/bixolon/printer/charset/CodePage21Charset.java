// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage21Charset extends CodePageCharset {
    public CodePage21Charset() {
        super(21, "IBM862");
    }
}
