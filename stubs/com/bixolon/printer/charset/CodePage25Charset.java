// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage25Charset extends CodePageCharset {
    public CodePage25Charset() {
        super(25, "windows-1254");
    }
}
