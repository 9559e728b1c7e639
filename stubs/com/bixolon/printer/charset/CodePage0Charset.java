// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage0Charset extends CodePageCharset {
    public CodePage0Charset() {
        super(0, "IBM437");
    }
}
