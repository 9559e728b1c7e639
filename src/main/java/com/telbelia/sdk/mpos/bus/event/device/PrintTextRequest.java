/*
 * A PRINT_TEXT request that sends text as the message description, capped at 2000 bytes in
 * Windows-1250.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;

import java.nio.charset.Charset;
import java.util.Arrays;

public class PrintTextRequest extends XPayTransactionRequest {

    private final String text;
    private final Charset charset;

    public PrintTextRequest(String textToPrint) {
        this(textToPrint, Charset.forName("Windows-1250"));
    }

    private PrintTextRequest(String textToPrint, Charset encoding) {
        super(XPayTransactionType.PRINT_TEXT);
        byte[] bytes = textToPrint.getBytes(encoding);
        // Windows-1250 uses one byte per character, so the cap is 2000 characters. For example, a
        // 2500-character text keeps its first 2000 characters. Only a truncated text goes through
        // the round trip, so only there do characters that Windows-1250 cannot encode come back as
        // replacement characters. A shorter text is kept unchanged, and a null text throws
        // NullPointerException in getBytes.
        text = bytes.length > 2000 ? new String(Arrays.copyOf(bytes, 2000), encoding) : textToPrint;
        charset = encoding;
    }

    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder builder) {
        builder.withDescription(text);
        return builder.build();
    }

    @Override
    public String toString() {
        return "XPayTransactionPrintTextRequest{" +
                "textToPrint='" + text + '\'' +
                ", charset=" + charset +
                '}';
    }
}
