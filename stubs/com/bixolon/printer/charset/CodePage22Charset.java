// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage22Charset extends CodePageCharset {
    public CodePage22Charset() {
        super(22, "IBM864");
    }
}
