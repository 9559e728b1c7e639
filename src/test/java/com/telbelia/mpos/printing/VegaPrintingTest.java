/*
 * Tests VegaPrinter over the app's EventBus. connectedTerminalPrinter stores the terminal address
 * and make, posts a sticky CONNECTED status for the terminal, and builds the adapter. It also
 * registers a Terminal subscriber that answers PrintTextRequest events with APPROVED responses.
 * print sends one cash receipt and returns its task id, and await polls the recorded
 * "taskId:state" strings while idling the main looper. Each test unregisters the Terminal and
 * disconnects the adapter in finally, because EventBusHelper is reached statically and keeps
 * subscribers registered across tests.
 */
package com.telbelia.mpos.printing;

import android.app.Application;
import android.os.Looper;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.printing.model.PrintJobState;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.device.PrintTextRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionResponse;
import com.telbelia.sdk.mpos.bus.event.status.DeviceStatusEvent;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3 on the Vega 3000 payment terminal: with the terminal connected, the receipt goes out as the
 * SDK's print-text request and the terminal's answer marks the job printed. Choosing the terminal
 * as printer again after start must not register the adapter on the bus a second time.
 */
@RunWith(RobolectricTestRunner.class)
public class VegaPrintingTest {

    /**
     * Used both as the stored terminal address and in the CONNECTED status event, so the status
     * refers to the adapter's own terminal.
     */
    private static final String TERMINAL = "00:0E:0E:11:22:33";

    /** The terminal's side of the SDK link: answers each print request with an approval. */
    public static class Terminal {
        /**
         * Every request is kept, answered or not, so the counts reflect exactly what the adapter
         * sent.
         */
        final List<PrintTextRequest> requests = new ArrayList<>();
        /** The requests after this many are left unanswered, as while the paper is changed. */
        int answered = Integer.MAX_VALUE;

        @Subscribe
        public void onPrint(PrintTextRequest request) {
            requests.add(request);
            // With answered = 1, the first request gets an approval and every later one is only
            // recorded.
            if (requests.size() > answered) {
                return;
            }
            XPayTransactionResponse response = new XPayTransactionResponse(XPayTransactionType.PRINT_TEXT, XPayTransactionState.APPROVED);
            // 0 goes with the approval; the declined answer in the second test carries 5.
            response.responseCode = 0;
            EventBusHelper.post(response);
        }
    }

    private final List<String> events = new ArrayList<>();
    private final Terminal terminal = new Terminal();

    private VegaPrinter connectedTerminalPrinter() {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.getInstance().setIcmpDeviceAddress(TERMINAL);
        AppPreferences.getInstance().setPrinterManufacturer(Manufacturer.VEGA_3000);
        // Posted sticky, so the adapter created afterwards can still receive the CONNECTED status
        // when it registers.
        EventBusHelper.postSticky(new DeviceStatusEvent(TERMINAL, XPayExternalDevice.VEGA3000, XPayExternalDeviceStatus.CONNECTED));

        VegaPrinter adapter = new VegaPrinter(app);
        // Chooses the terminal again after construction. If this registered the adapter on the bus
        // a second time, each request and answer could be handled twice.
        adapter.setPrinter(new BluetoothPrinter(Manufacturer.VEGA_3000, "Vega 3000", TERMINAL));
        adapter.addCallback(new PrintJobListener() {
            @Override
            public boolean onJobStateChanged(int taskId, PrintJobState state) {
                events.add(taskId + ":" + state);
                return false;
            }
        });
        // Registered after the adapter is set up, so only requests from print calls reach it.
        EventBusHelper.register(terminal);
        return adapter;
    }

    private PrinterTaskId print(VegaPrinter adapter) {
        TransactionReceipt receipt = new TransactionReceipt();
        receipt.setType(ReceiptTypeEnum.CASH_RECEIPT.getValue());
        receipt.setText("Káva 35,00\nCelkem 35,00");
        PrinterTaskId taskId = new PrinterTaskId();
        adapter.print(null, receipt, taskId);
        return taskId;
    }

    private void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s, idling the main looper every 20 ms so that bus deliveries and job
        // updates posted there run.
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("events " + events, events.contains(event));
    }

    @Test
    public void receiptIsSentAsPrintTextAndReportedPrinted() throws Exception {
        VegaPrinter adapter = connectedTerminalPrinter();
        try {
            PrinterTaskId taskId = print(adapter);

            await(taskId.getTaskId() + ":" + PrintJobState.PRINTED);
            // One receipt must produce exactly one PrintTextRequest.
            assertEquals(1, terminal.requests.size());
        } finally {
            EventBusHelper.unregister(terminal);
            adapter.disconnect();
        }
    }

    @Test
    public void jobQueuedBehindAnotherTakesOnlyItsOwnAnswer() throws Exception {
        VegaPrinter adapter = connectedTerminalPrinter();
        // The second receipt is left waiting for an answer the Terminal never sends.
        terminal.answered = 1;
        try {
            PrinterTaskId first = print(adapter);
            PrinterTaskId second = print(adapter);
            await(first.getTaskId() + ":" + PrintJobState.PRINTED);
            // Once the first job is done, the second must be running but must not have taken the
            // first job's approval as its own.
            await(second.getTaskId() + ":" + PrintJobState.IN_PROGRESS);
            // Runs the looper for about 200 ms more, so that any extra request or state change has
            // time to show up before counting.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // One request per job, with nothing sent again.
            assertEquals("events " + events, 2, terminal.requests.size());

            // the terminal declines the second receipt
            XPayTransactionResponse declined = new XPayTransactionResponse(XPayTransactionType.PRINT_TEXT, XPayTransactionState.DECLINED);
            declined.responseCode = 5;
            // The test posts the terminal's answer to the second receipt itself.
            EventBusHelper.post(declined);
            await(second.getTaskId() + ":" + PrintJobState.FAILED);
            // FAILED must be the second job's only outcome; the first job's approval must not have
            // been counted for it.
            assertFalse("events " + events, events.contains(second.getTaskId() + ":" + PrintJobState.PRINTED));
        } finally {
            EventBusHelper.unregister(terminal);
            adapter.disconnect();
        }
    }
}
