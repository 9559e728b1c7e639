/*
 * Builds a cash receipt through ReceiptData's chained setters and renders it with the Robolectric
 * application context. The rendered text is split into lines, which are checked for width, section
 * order and alignment. A second test checks the code page name lookup and the one-byte text
 * encoders of both printer libraries directly.
 */
package com.telbelia.mpos.receipt;

import android.content.Context;

import com.bixolon.printer.codec.TextEncoder;
import com.telbelia.mpos.printing.CodePageTable;
import com.telbelia.mpos.printing.Manufacturer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 6: the receipt text laid out for a printer line, and the code page table with the byte
 * encoding of its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptTextTest {

    @Test
    public void cashReceiptIsLaidOutInItsSections() {
        Context context = RuntimeEnvironment.getApplication();
        // The 32 passed here is the column count that every rendered line is checked against
        // below.
        ReceiptData data = new ReceiptData(32)
                .setReceiptHeader("Coffee Shop")
                .setTransactionNumber("42")
                .addItem("Espresso", "35.00", "2", "21", "70.00", "pc")
                .setOperationTypeAndTotal("To pay", "70.00")
                .setReceivedAmountMethod("Paid in cash")
                .setReceivedAmount("100.00")
                .setReturnAmount("30.00")
                .setReceiptFooter("Thank you");

        // render is called again at the last assertion, so that check runs on a fresh rendering of
        // the same data.
        List<String> lines = Arrays.asList(data.render(context).split("\n"));

        for (String line : lines) {
            assertTrue("'" + line + "' fits 32 columns", line.length() <= 32);
        }
        assertEquals("Coffee Shop", lines.get(0).trim());
        // "Coffee Shop" has 11 characters, so centring it in 32 columns leaves (32 - 11) / 2 =
        // 10.5 columns on the left, and the test asks for at least 10 leading spaces.
        assertTrue(lines.get(0).startsWith("          "));
        assertTrue(lines.contains("Receipt no.: 42"));
        int item = indexStartingWith(lines, "Espresso");
        int total = indexStartingWith(lines, "To pay");
        int change = indexStartingWith(lines, "Change");
        // indexStartingWith gives -1 when no line matches. So item > 0 proves both that the item
        // line exists and that the header comes before it, and the rest of the chain fixes the
        // order item, total, change.
        assertTrue(item > 0 && total > item && change > total);
        assertTrue(lines.get(total).endsWith("70.00"));
        // The label sits at the left and the amount at the right edge, so the line is padded to
        // the full 32 columns.
        assertEquals(32, lines.get(total).length());
        assertTrue(lines.get(change).endsWith("30.00"));
        assertEquals("Thank you", lines.get(lines.size() - 1).trim());
        // No rounding was set on the data, so no rounding line may appear.
        assertFalse(data.render(context).contains("Rounding"));
    }

    @Test
    public void codePageNamesMapToPrinterPagesAndTheirBytes() {
        // The same page name gives the same byte for both manufacturer entries, so one name serves
        // either printer.
        assertEquals(Byte.valueOf((byte) 47), CodePageTable.getCodePageMap("Czech/Slovak").get(Manufacturer.BIXOLON_SPP_R200II));
        assertEquals(Byte.valueOf((byte) 47), CodePageTable.getCodePageMap("Czech/Slovak").get(Manufacturer.ZEBRA_ZQ110));
        assertEquals(Byte.valueOf((byte) 17), CodePageTable.getCodePageMap("Cyrillic (866)").get(Manufacturer.BIXOLON_SPP_R200II));

        // one byte a character in the page the printer selects with ESC t n
        assertArrayEquals(new byte[] { 'P', (byte) 0xF8, (byte) 0x9E }, TextEncoder.encodeText("Přž", 47));
        // Page 0 is asked for here, and each of the two non-ASCII characters becomes a single
        // byte.
        assertArrayEquals(new byte[] { (byte) 0x82, (byte) 0x9B }, TextEncoder.encodeText("é¢", 0));
        assertArrayEquals(new byte[] { (byte) 0xA0 }, TextEncoder.encodeText("а", 17));
        // This encoder writes '?' for a character that its page has no byte for.
        assertArrayEquals(new byte[] { 'a', '?' }, com.zebra.zq110.encoding.TextEncoder.encode("a€", 0));
    }

    /**
     * Linear scan that returns the index of the first line starting with the prefix, or -1 if none
     * does.
     */
    private static int indexStartingWith(List<String> lines, String prefix) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }
}
