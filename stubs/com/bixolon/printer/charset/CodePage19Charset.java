// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage19Charset extends CodePageCharset {
    public CodePage19Charset() {
        super(19, "IBM00858");
    }
}
