// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage41Charset extends CodePageCharset {
    public CodePage41Charset() {
        super(41, "windows-1258");
    }
}
