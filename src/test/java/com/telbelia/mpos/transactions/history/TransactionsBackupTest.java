/*
 * Tests the backup and delete actions of the transaction history menu. setUp turns the wizard flag
 * off, grants the storage write permission and opens the TransactionProvider that the sale helper
 * uses to persist every fixture. Each test then builds TransactionsListActivity, triggers a menu
 * item and drives the dialogs that follow with awaitDialog and click. Both actions finish their
 * work asynchronously, so the tests poll: awaitDialog sleeps and idles the main looper until a new
 * choice dialog appears, and the delete test polls the row count.
 */
package com.telbelia.mpos.transactions.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;

import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import securetrading.mpos.trust.R;

/**
 * The history's menu: backup writes the CSV rows and receipt PDFs into the chosen document and
 * shares it; delete removes the transactions older than the chosen period.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionsBackupTest {

    /**
     * One provider serves the fixtures and the final checks, so both use the same database.
     */
    private TransactionProvider provider;

    @Before
    public void setUp() {
        // Set before any activity is built, because each test opens TransactionsListActivity after
        // setUp.
        AppPreferences.getInstance().setWizardRequired(false);
        // Granted up front so the activity already holds the permission when it writes the backup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        provider = new TransactionProvider(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds an approved cash sale in euros with the given amount and date and stores it at once,
     * so callers get a persisted transaction. The amount string goes straight into BigDecimal, so
     * "12.30" keeps both decimals.
     */
    private Transaction sale(String amount, Date date) {
        Transaction transaction = new Transaction();
        transaction.setTransactionType(XPayTransactionType.SALE);
        transaction.setPaymentMethod(PaymentMethodEnum.CASH);
        transaction.setState(XPayTransactionState.APPROVED);
        transaction.setCurrencyCode(XPayCurrency.EUR);
        transaction.setAmount(new BigDecimal(amount));
        transaction.setDate(date);
        provider.create(transaction);
        return transaction;
    }

    /**
     * Calendar.add with a negative month count steps back whole calendar months from now. For
     * example, monthsAgo(20) is 20 months before the current moment, and Calendar clamps the day
     * when the target month is shorter.
     */
    private static Date monthsAgo(int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -months);
        return calendar.getTime();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 50 times, 100 ms apart, which is about five seconds, and idles the main looper
     * each time so posted work runs. It returns the latest dialog only if it differs from
     * previous, is showing, and offers a visible positive button or a list. Passing the dialog a
     * caller has just handled makes the method wait for the next step. If nothing qualifies, it
     * throws AssertionError.
     */
    private static AlertDialog awaitDialog(Object previous) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            idle();
            Object dialog = ShadowDialog.getLatestDialog();
            // the one with a choice: buttons or a list (not a progress message)
            if (dialog != previous && dialog instanceof AlertDialog && ((AlertDialog) dialog).isShowing()
                    && (((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).isShown()
                    || ((AlertDialog) dialog).getListView() != null)) {
                return (AlertDialog) dialog;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog");
    }

    /**
     * Idles after the click so the handler's posted work has run before the caller continues.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void backupWritesRowsAndReceiptsToTheChosenDocumentAndSharesIt() throws Exception {
        Transaction sale = sale("12.30", new Date());
        TransactionReceipt receipt = new TransactionReceipt();
        receipt.setType(ReceiptTypeEnum.CUSTOMER_1.getValue());
        receipt.setText("CUSTOMER COPY\nEUR 12.30");
        receipt.setTransaction(sale);
        // The assertion stops the test early if the receipt is not attached, because the archive
        // check below expects a customer PDF.
        assertTrue(sale.addReceipt(receipt));
        sale("4.00", new Date());

        // a mail app to share with
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        // Registers an activity for ACTION_SEND of text/plain, so the package manager reports a
        // target the share can go to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, send);

        Activity activity = Robolectric.buildActivity(TransactionsListActivity.class).setup().get();
        idle();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_backup));
        // The backup first asks for a document to create, and this takes that request from the
        // for-result queue.
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // startActivityForResult records the request in the plain started-activity queue as well,
        // so it is dropped here; otherwise the later getNextStartedActivity call would return it
        // instead of the share.
        shadowOf(activity).getNextStartedActivity();

        // The chosen document is given as a file: URI in the cache directory, so the test can open
        // the written archive directly with FileInputStream.
        File document = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup.zip");
        // Delivers RESULT_OK with that URI as if the user had picked it. The activity then shows a
        // dialog, and its positive button is pressed to start the backup.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        click(awaitDialog(null), DialogInterface.BUTTON_POSITIVE);

        List<String> entries = new ArrayList<>();
        String csv = null;
        // Walks every entry, recording names and decoding transactionList.csv as UTF-16LE. With
        // any other charset the digits would not match the contains checks below.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(document))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
                if (entry.getName().equals("transactionList.csv")) {
                    csv = new String(readAll(zip), "UTF-16LE");
                }
            }
        }
        assertNotNull(entries.toString(), csv);
        assertTrue(csv, csv.contains("12.30") && csv.contains("4.00"));
        // The first entry must be a PDF whose name contains "customer", so receipts come before
        // the CSV in the archive.
        assertTrue(entries.toString(), entries.get(0).endsWith(".pdf") && entries.get(0).contains("customer"));

        // The share starts after the archive is written. It is wrapped in a chooser whose
        // EXTRA_INTENT carries the document URI as EXTRA_STREAM.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent mailed = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(document), mailed.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteRemovesTheTransactionsOlderThanTheChosenPeriod() throws Exception {
        // The sales are 80 months old, 20 months old and from today. Choosing 12 months must
        // delete the first two and keep the 3.00 sale.
        sale("1.00", monthsAgo(80));
        sale("2.00", monthsAgo(20));
        sale("3.00", new Date());

        Activity activity = Robolectric.buildActivity(TransactionsListActivity.class).setup().get();
        idle();
        // The menu is inflated into a RoboMenu so the test can check that the delete item is
        // visible before clicking it through the shadow.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_delete).isVisible());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_delete));
        // Delete first asks for confirmation. After its positive button, the confirmation is
        // passed to awaitDialog so it waits for the period list instead of returning the same
        // dialog.
        AlertDialog confirm = awaitDialog(null);
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        AlertDialog periods = awaitDialog(confirm);
        // the profile's periods in order: 6, 12, 13 and 60 months; 12 keeps only today's sale
        shadowOf(periods.getListView()).performItemClick(1);
        idle();
        // Deletion completes asynchronously, so the count is polled up to 50 times, 100 ms apart,
        // before the assertion.
        for (int i = 0; i < 50 && provider.count() != 1; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(1, provider.count());
        // compareTo ignores scale, so a stored 3.0 or 3.00 both pass.
        assertEquals(0, new BigDecimal("3.00").compareTo(provider.findAll().get(0).getAmount()));
    }

    /**
     * Copies the current zip entry into memory in 4096-byte chunks. read returns -1 at the end of
     * the entry, which ends the loop and leaves the stream open for getNextEntry.
     */
    private static byte[] readAll(ZipInputStream zip) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read = zip.read(buffer); read > 0; read = zip.read(buffer)) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
