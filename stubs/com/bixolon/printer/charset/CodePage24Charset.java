// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage24Charset extends CodePageCharset {
    public CodePage24Charset() {
        super(24, "windows-1253");
    }
}
