// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage33Charset extends CodePageCharset {
    public CodePage33Charset() {
        super(33, "windows-1255");
    }
}
