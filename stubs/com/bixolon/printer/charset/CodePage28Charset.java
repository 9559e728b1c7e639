// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage28Charset extends CodePageCharset {
    public CodePage28Charset() {
        super(28, "windows-1251");
    }
}
