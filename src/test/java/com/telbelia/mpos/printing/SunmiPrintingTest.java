/*
 * Checks SunmiPrinter against a test implementation of the terminal's printer service. The shadow
 * application hands that binder to a bindService call for the given component. After the adapter
 * is constructed, the main looper is idled so the service connection is delivered. A print job
 * then reaches printText, whose callback reports success, and the last recorded state must be
 * PRINTED for the job's task id.
 */
package com.telbelia.mpos.printing;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.RemoteException;

import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.printing.model.PrintJobState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import aidl.callback.Callback;
import woyou.aidlservice.jiuiv5.IWoyouService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3 on a terminal with a built-in printer: the adapter binds the printer service, sends the
 * receipt text to it and reports the job printed when the service answers the text call.
 */
@RunWith(RobolectricTestRunner.class)
public class SunmiPrintingTest {

    /** The terminal's printer service: keeps the text and answers each call that has a callback. */
    static class PrinterService extends IWoyouService.Stub {
        /**
         * Collects every text passed to printText, so the test can check that the receipt arrived
         * in exactly one call.
         */
        final List<String> texts = new ArrayList<>();

        /**
         * Line feeds and alignment never call their callbacks; only the text and bitmap calls
         * answer.
         */
        @Override
        public void lineWrap(int lines, Callback callback) {
        }

        @Override
        public void setAlignment(int alignment, Callback callback) {
        }

        @Override
        public void printText(String text, Callback callback) throws RemoteException {
            texts.add(text);
            // Answering true is what lets the adapter report the job as printed.
            callback.notifyStatus(true);
        }

        @Override
        public void printBitmap(Bitmap bitmap, Callback callback) throws RemoteException {
            // Bitmaps are answered with success but not recorded.
            callback.notifyStatus(true);
        }
    }

    @Test
    public void receiptTextGoesToTheBoundServiceAndIsReportedPrinted() {
        Application app = RuntimeEnvironment.getApplication();
        PrinterService service = new PrinterService();
        // The service is handed back only for a bind to this component name.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService"), service);

        SunmiPrinter adapter = new SunmiPrinter(app);
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> events = new ArrayList<>();
        adapter.addCallback(new PrintJobListener() {
            @Override
            public boolean onJobStateChanged(int taskId, PrintJobState state) {
                events.add(taskId + ":" + state);
                return false;
            }
        });

        TransactionReceipt receipt = new TransactionReceipt();
        receipt.setType(ReceiptTypeEnum.CASH_RECEIPT.getValue());
        receipt.setText("Káva 35,00\nCelkem 35,00");
        PrinterTaskId taskId = new PrinterTaskId();
        adapter.print(null, receipt, taskId);
        // Idling runs whatever the service callbacks posted to the main looper before the
        // assertions read the events.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, service.texts.size());
        // trim() lets the adapter add line breaks around the receipt text.
        assertEquals("Káva 35,00\nCelkem 35,00", service.texts.get(0).trim());
        // Only the last event is checked, so earlier states for the task may come before PRINTED.
        assertEquals(taskId.getTaskId() + ":" + PrintJobState.PRINTED, events.get(events.size() - 1));
    }
}
