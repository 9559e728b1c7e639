// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage34Charset extends CodePageCharset {
    public CodePage34Charset() {
        super(34, "TIS-620");
    }
}
