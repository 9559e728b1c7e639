/*
 * Runs a RongtaPrinter against StandInPrinter, a thread that serves the far end of a Robolectric
 * Bluetooth socket and records every byte written. Another make and address are saved first, so
 * the adapter must start without a printer. setPrinter then starts a connection, which the test
 * waits on through the BluetoothPrinterSdk singleton. A listener records job states as
 * "taskId:state" strings, and the test polls until the PRINTED entry for its task appears. It then
 * decodes the received bytes as Windows-1250 and checks that the code-page command comes before
 * the receipt text.
 */
package com.telbelia.mpos.printing;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.printing.model.PrintJobState;
import com.telbelia.mpos.printing.rongta.RongtaPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import b.BluetoothPrinterSdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3 on a Rongta printer: made while another make's printer is saved, the adapter connects to
 * nothing until it is given its own printer; then the receipt reaches the printer after ESC t 30 in
 * Windows-1250 and the job is reported printed.
 */
@RunWith(RobolectricTestRunner.class)
public class RongtaPrintingTest {

    private static final String MAC = "00:11:22:33:44:66";
    /**
     * Kept in a field so closeLink can close it even after a failed assertion; StandInPrinter's
     * read loop stops once a socket that was connected reports disconnected.
     */
    private BluetoothSocket socket;

    @After
    public void closeLink() throws Exception {
        if (socket != null) {
            socket.close();
        }
    }

    @Test
    public void receiptArrivesInWindows1250AndIsReportedPrinted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        socket = bluetooth.getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Started before the adapter connects, so the model and maker queries the adapter sends
        // are answered with these names.
        StandInPrinter printer = new StandInPrinter(socket, "RPP200", "RONGTA");
        printer.start();

        // A different make and address are saved first; the adapter built next must ignore them,
        // so getPrinter stays null.
        AppPreferences.getInstance().setPrinterManufacturer(Manufacturer.ZEBRA_ZQ110);
        AppPreferences.getInstance().setPrinterAddress("00:19:00:00:00:01");
        RongtaPrinter adapter = new RongtaPrinter(app);
        assertNull(adapter.getPrinter());

        adapter.setPrinter(new BluetoothPrinter(Manufacturer.RONGTA, "RPP200", MAC));
        // The connection comes up on another thread. The loop polls the SDK state every 20 ms for
        // up to 5 s and then carries on regardless, leaving the later assertions to fail.
        long end = System.currentTimeMillis() + 5000;
        while (BluetoothPrinterSdk.getInstance().isDisconnected() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        final List<String> events = new ArrayList<>();
        adapter.addCallback(new PrintJobListener() {
            @Override
            public boolean onJobStateChanged(int taskId, PrintJobState state) {
                events.add(taskId + ":" + state);
                // Returns false for every state; the listener only records.
                return false;
            }
        });
        TransactionReceipt receipt = new TransactionReceipt();
        receipt.setType(ReceiptTypeEnum.CASH_RECEIPT.getValue());
        receipt.setText("Káva 35,00\nCelkem 35,00");
        PrinterTaskId taskId = new PrinterTaskId();
        adapter.print(null, receipt, taskId);

        String printed = taskId.getTaskId() + ":" + PrintJobState.PRINTED;
        end = System.currentTimeMillis() + 10000;
        // Each pass idles the main looper so that results posted there reach the listener; the 10
        // s limit bounds the wait.
        while (!events.contains(printed) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("events " + events, events.contains(printed));
        // Decoded with Windows-1250, so the á in Káva matches only if the adapter encoded the text
        // in that charset.
        String sent = new String(printer.received(), Charset.forName("windows-1250"));
        int codePage = sent.indexOf("\u001bt\u001e");
        assertTrue(codePage >= 0);
        // The receipt text must come after the ESC t command, meaning the code page was selected
        // before the text was printed.
        assertTrue(sent.indexOf("Káva 35,00\nCelkem 35,00") > codePage);
        // This closes the adapter's own link; closeLink closes the test's socket.
        adapter.disconnect();
    }
}
