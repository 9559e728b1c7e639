package com.telbelia.mpos.printing;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.printing.bixolon.BixolonDriver;
import com.telbelia.mpos.printing.bixolon.BixolonPrinter;
import com.telbelia.mpos.printing.model.PrintJobState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3 on a Bixolon SPP-R200II: a two-line receipt goes through the adapter built as the manager
 * builds it for the make, its print queue and the printer library over Bluetooth, reaches the printer in code
 * page 1250 (the default "Czech/Slovak"), and the job is reported printed under the caller's id.
 * Job 4's bond receiver: the adapter drops its printer when that device is unbonded.
 */
@RunWith(RobolectricTestRunner.class)
public class BixolonPrintingTest {

    private static final String MAC = "00:11:22:33:44:55";
    private StandInPrinter printer;
    private BluetoothSocket socket;

    @After
    public void closeLink() throws Exception {
        if (socket != null) {
            socket.close();
        }
    }

    @Test
    public void twoLineReceiptArrivesInCodePage1250AndIsReportedPrinted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        printer = new StandInPrinter(socket, "SPP-R200II", "BIXOLON");
        printer.start();

        AppPreferences.getInstance().setPrinterManufacturer(Manufacturer.BIXOLON_SPP_R200II);
        BixolonDriver driver = new BixolonDriver();
        PrintAdapter adapter = new BixolonPrinter(app, driver, new PrintScheduler(driver));
        final List<String> events = new ArrayList<>();
        adapter.addCallback(new PrintJobListener() {
            @Override
            public boolean onJobStateChanged(int taskId, PrintJobState state) {
                events.add(taskId + ":" + state);
                return false;
            }
        });
        adapter.setPrinter(new BluetoothPrinter(Manufacturer.BIXOLON_SPP_R200II, "SPP-R200II", MAC));

        TransactionReceipt receipt = new TransactionReceipt();
        receipt.setType(ReceiptTypeEnum.CASH_RECEIPT.getValue());
        receipt.setText("Káva 35,00\nCelkem 35,00");
        PrinterTaskId taskId = new PrinterTaskId();
        adapter.print(null, receipt, taskId);

        waitFor(events, taskId.getTaskId() + ":" + PrintJobState.PRINTED);

        assertEquals(taskId.getTaskId() + ":" + PrintJobState.IN_PROGRESS, events.get(0));
        byte[] sent = printer.received();
        Charset cp1250 = Charset.forName("windows-1250");
        assertTrue(indexOf(sent, new byte[] { 0x1B, 0x74, 47 }) >= 0);
        int first = indexOf(sent, "Káva 35,00\n\r".getBytes(cp1250));
        int second = indexOf(sent, "Celkem 35,00\n\r".getBytes(cp1250));
        assertTrue("first line in code page 1250", first > 0);
        assertTrue("second line after the first", second > first);
    }

    @Test
    public void unbondingTheSelectedPrinterDropsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        socket = bluetooth.getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        BixolonDriver driver = new BixolonDriver();
        PrintAdapter adapter = new BixolonPrinter(app, driver, new PrintScheduler(driver));
        adapter.setPrinter(new BluetoothPrinter(Manufacturer.BIXOLON_SPP_R200II, "SPP-R200II", MAC));

        app.sendBroadcast(bondChange(bluetooth.getRemoteDevice("66:77:88:99:AA:BB"), BluetoothDevice.BOND_NONE));
        app.sendBroadcast(bondChange(bluetooth.getRemoteDevice(MAC), BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(adapter.getPrinter());

        app.sendBroadcast(bondChange(bluetooth.getRemoteDevice(MAC), BluetoothDevice.BOND_NONE));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(adapter.getPrinter());
        // The printer's link thread, started by setPrinter, takes the host's one shared socket: let
        // it take this test's before the test ends, or it may take the next test's
        long end = System.currentTimeMillis() + 5000;
        while (!socket.isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    private static Intent bondChange(BluetoothDevice device, int state) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
    }

    private static void waitFor(List<String> events, String wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!events.contains(wanted) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("events " + events, events.contains(wanted));
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
