// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage16Charset extends CodePageCharset {
    public CodePage16Charset() {
        super(16, "windows-1252");
    }
}
