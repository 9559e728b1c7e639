// Stand-in for the printer vendor's code page charset (the vendor library is not served by a registry).
package com.bixolon.printer.charset;

public final class CodePage35Charset extends CodePageCharset {
    public CodePage35Charset() {
        super(35, "TIS-620");
    }
}
