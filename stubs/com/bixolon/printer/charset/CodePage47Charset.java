// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage47Charset extends CodePageCharset {
    public CodePage47Charset() {
        super(47, "windows-1250");
    }
}
