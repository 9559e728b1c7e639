// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage26Charset extends CodePageCharset {
    public CodePage26Charset() {
        super(26, "windows-1257");
    }
}
