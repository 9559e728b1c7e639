/*
 * Drives cash payments through the app's real screens under Robolectric. Each test builds the
 * overview from a transaction request, fills its required fields and clicks the button labelled
 * pay-by-cash. It then takes the PaymentCashActivity intent this starts, whose transactionIdDb
 * extra is the id of the transaction row made for it. That payment screen is built from the
 * intent, the received amount is typed or tapped, confirm is pressed, and the stored row is read
 * back through TransactionProvider. setUp fixes the currency and turns cash on before any screen
 * exists, while idle and pause let posted and background work land before each assertion.
 */
package com.telbelia.mpos.payment.cash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.calculator.RefundActivity;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.overview.NewOverviewActivity;
import com.telbelia.mpos.overview.TransactionOptions;
import com.telbelia.mpos.printing.BluetoothPrinter;
import com.telbelia.mpos.printing.Manufacturer;
import com.telbelia.mpos.printing.PrinterManager;
import com.telbelia.mpos.printing.StandInPrinter;
import com.telbelia.mpos.ui.view.BankNoteView;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.UUID;
import java.util.function.Consumer;

import securetrading.mpos.trust.R;

/**
 * A cash sale as the overview starts it: amount to pay, cash received, change, stored payment; a cash refund
 * from the refund calculator with its description and original document; the receipt shared as a PDF and printed.
 */
@RunWith(RobolectricTestRunner.class)
public class CashPaymentTest {

    /**
     * One Bluetooth address shared by the test's socket and the printer settings, so what the app
     * prints reaches the socket the test opened.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private Context context;
    /**
     * Set only by the receipt test; JUnit makes a new instance per test, so in the other tests it
     * stays null and closeLink skips it.
     */
    private BluetoothSocket socket;
    private XPayCurrency currency;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The first currency of the loaded market profile; the amount patterns below expect CZK,
        // which the first test asserts.
        currency = SmartPosApp.getProfile().getCurrencies().get(0);
        // Gives the screens a default currency matching the one the requests carry.
        CurrencyPrefs.setDefaultCurrencyIfUnset(currency);
        // Enables cash as a payment method before any overview is built.
        AppPreferences.getInstance().setCashActivated(true);
    }

    /**
     * Runs the main looper's queued work twenty times over, so tasks that one pass posts, or that
     * other threads queue between passes, also run before the caller checks the screen.
     */
    private static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A quick-sale SALE request carrying the amount and currency, wrapped in overview options; the
     * no-op consumer leaves the overview's other fields as they open.
     */
    private Intent startCashPaymentFromOverview(BigDecimal amount) {
        TransactionRequest request = new TransactionRequest(XPayTransactionType.SALE,
                GoogleAnalyticsEvents.PaymentType.QUICK_SALE, null, Collections.emptySet());
        request.setAmountAndCurrency(amount, currency);
        TransactionOptions options = new TransactionOptions.TransactionOptionsBuilder()
                .withTransactionRequest(request)
                .withTransactionType(XPayTransactionType.SALE)
                .build();
        return payByCashOn(NewOverviewActivity.createIntent(context, options), overview -> { });
    }

    /** The overview's cash button, once the given fields of the overview are filled in. */
    private Intent payByCashOn(Intent overviewIntent, Consumer<Activity> fill) {
        // fill runs only after the overview is set up and idle, so its views and dialogs exist
        // when the caller touches them.
        Activity overview = Robolectric.buildActivity(NewOverviewActivity.class, overviewIntent).setup().get();
        idle();
        fill.accept(overview);
        // the variable symbol, typed twice as the double check asks
        ((EditText) overview.findViewById(R.id.editVariableSymbol)).setText("1234567890");
        ((EditText) overview.findViewById(R.id.editDoubleCheckVariableSymbol)).setText("1234567890");
        idle();
        Button cash = null;
        // The cash button is found by its visible label among the three pay slots, not by id; if
        // several match, the last one wins.
        for (int id : new int[]{R.id.btn_pay_1, R.id.btn_pay_2, R.id.btn_pay_3}) {
            Button button = overview.findViewById(id);
            if (button.isShown() && button.getText().toString().equals(context.getString(R.string.btn_title_pay_by_cash))) {
                cash = button;
            }
        }
        assertNotNull("no cash button on the overview", cash);
        cash.performClick();
        idle();
        // The overview may start intents with no component first; these are skipped until the
        // explicit intent for the payment screen.
        Intent started = shadowOf(overview).getNextStartedActivity();
        assertNotNull("the overview started no payment screen", started);
        while (started != null && started.getComponent() == null) {
            started = shadowOf(overview).getNextStartedActivity();
        }
        assertEquals(PaymentCashActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void cashReceivedGivesChangeAndStoresTheApprovedPayment() {
        Intent intent = startCashPaymentFromOverview(new BigDecimal("12.50"));
        // The overview creates the transaction before the payment screen opens, and its database
        // id travels in this extra.
        int id = intent.getIntExtra("transactionIdDb", -1);
        Transaction created = new TransactionProvider(context).findById(id);
        // cash is rounded to the currency's smallest coin: 12.50 CZK is paid as 13
        assertEquals(XPayCurrency.CZK, currency);
        // Cash is rounded: 12.50 is stored as 13, so 20 received leaves 7 in change.
        assertEquals(0, new BigDecimal("13").compareTo(created.getAmount()));

        Activity payment = Robolectric.buildActivity(PaymentCashActivity.class, intent).setup().get();
        idle();
        EditText received = payment.findViewById(R.id.amount_received_edit_text);
        received.setText("20");
        idle();
        TextView change = payment.findViewById(R.id.return_amount_text);
        // The pattern accepts "7 CZK", "7.00 CZK" and "7,00 CZK", so the check holds whichever
        // decimal separator the locale uses.
        assertTrue(change.getText().toString(), change.getText().toString().matches("7([.,]00)? CZK"));

        // Confirming turns the stored row from its created state to APPROVED while keeping the
        // rounded amount.
        payment.findViewById(R.id.btn_confirm).performClick();
        idle();
        Transaction stored = new TransactionProvider(context).findById(id);
        assertEquals(XPayTransactionState.APPROVED, stored.getState());
        assertEquals(0, new BigDecimal("13").compareTo(stored.getAmount()));
    }

    @Test
    public void typingAfterTappingNotesUpdatesTheChange() {
        Activity payment = Robolectric.buildActivity(PaymentCashActivity.class,
                startCashPaymentFromOverview(new BigDecimal("121"))).setup().get();
        idle();
        // two 200 notes tapped: 400 received, 279 back
        tapNote(payment, 200);
        // Each tap adds its note to the received amount: 200 + 200 = 400, and 400 − 121 = 279.
        tapNote(payment, 200);
        EditText received = payment.findViewById(R.id.amount_received_edit_text);
        TextView change = payment.findViewById(R.id.return_amount_text);
        assertTrue(change.getText().toString(), change.getText().toString().matches("279([.,]00)? CZK"));

        // the customer hands over only one 200 note after all
        received.setText("200");
        idle();
        // Typed text replaces the tapped total rather than adding to it: 200 − 121 = 79.
        assertTrue(change.getText().toString(), change.getText().toString().matches("79([.,]00)? CZK"));
    }

    /**
     * Walks the rows of the note table and clicks the first note worth the value; compareTo
     * ignores scale, so 200 matches 200.00. With no such note the test fails.
     */
    private static void tapNote(Activity payment, int value) {
        TableLayout notes = payment.findViewById(R.id.nominals);
        for (int r = 0; r < notes.getChildCount(); r++) {
            TableRow row = (TableRow) notes.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                BankNoteView note = (BankNoteView) row.getChildAt(i);
                if (note.getAmount().compareTo(BigDecimal.valueOf(value)) == 0) {
                    note.performClick();
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no " + value + " note");
    }

    @Test
    public void cashRefundFromTheRefundCalculatorReturnsTheAmountAndStoresTheRefund() {
        // A refund request with no payment type, passed to the calculator under the key it reads.
        Intent refund = new Intent(context, RefundActivity.class).putExtra("transaction_request", new TransactionRequest(
                XPayTransactionType.REFUND, GoogleAnalyticsEvents.PaymentType.UNSPECIFIED, null, Collections.emptySet()));
        Activity calculator = Robolectric.buildActivity(RefundActivity.class, refund).setup().get();
        idle();
        // Keys 4 and 2 enter 42, and confirm moves on to the overview the calculator starts.
        for (int id : new int[]{R.id.btn_number_4, R.id.btn_number_2, R.id.btn_confirm}) {
            calculator.findViewById(id).performClick();
            idle();
        }
        Intent overview = shadowOf(calculator).getNextStartedActivity();
        while (overview.getComponent() == null) {
            overview = shadowOf(calculator).getNextStartedActivity();
        }
        // The refund overview also needs a description, entered through its dialog, and the
        // original document number.
        Intent intent = payByCashOn(overview, refundOverview -> {
            // the payment description, typed in its dialog, and the receipt the goods were sold on
            refundOverview.findViewById(R.id.text_description).performClick();
            idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.payment_description_edit_text)).setText("Broken cup");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ((EditText) refundOverview.findViewById(R.id.edit_document_number)).setText("0042");
            idle();
            assertEquals("Broken cup", ((TextView) refundOverview.findViewById(R.id.text_description)).getText().toString());
        });

        Activity payment = Robolectric.buildActivity(PaymentCashActivity.class, intent).setup().get();
        idle();
        TextView toReturn = payment.findViewById(R.id.return_amount_text);
        // For a refund nothing is typed as received; the screen shows the whole 42 as the amount
        // to hand back.
        assertTrue(toReturn.getText().toString(), toReturn.getText().toString().matches("42([.,]00)? CZK"));
        payment.findViewById(R.id.btn_confirm).performClick();
        idle();
        Transaction stored = new TransactionProvider(context).findById(intent.getIntExtra("transactionIdDb", -1));
        assertEquals(XPayTransactionType.REFUND, stored.getTransactionType());
        assertEquals(XPayTransactionState.APPROVED, stored.getState());
        assertEquals(0, new BigDecimal("42").compareTo(stored.getAmount()));
        // the description goes with the refund and heads the description history
        assertEquals("Broken cup", stored.getDescriptions());
        // The newest description sits at the head of the history list.
        assertEquals("Broken cup", AppPreferences.getInstance().getPaymentDescriptionHistory().get(0));
        assertEquals(BigInteger.valueOf(42), stored.getDocumentHeader().getOriginalDocumentNumber());
    }

    /**
     * Bluetooth connect lets the app open the printer link; external storage lets it write the
     * receipt file.
     */
    @Test
    public void cashReceiptIsSharedAsPdfAndPrinted() throws Exception {
        // a Bixolon printer over Bluetooth, as the printing settings set it up
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The printer end of the socket, with a model and maker name; started before the app
        // connects so it can collect what is printed.
        StandInPrinter printer = new StandInPrinter(socket, "SPP-R200II", "BIXOLON");
        printer.start();
        // Printing settings and PrinterManager both name the same model and address, as the
        // printing settings screen would leave them.
        AppPreferences.getInstance().setPrintingAllowed(true);
        AppPreferences.getInstance().setPrinterName("SPP-R200II");
        AppPreferences.getInstance().setPrinterAddress(MAC);
        PrinterManager.getInstance().setPrinter(new BluetoothPrinter(Manufacturer.BIXOLON_SPP_R200II, "SPP-R200II", MAC));
        // a mail app to share the receipt with
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(mail, send);

        Activity payment = Robolectric.buildActivity(PaymentCashActivity.class,
                startCashPaymentFromOverview(new BigDecimal("35"))).setup().get();
        idle();
        ((EditText) payment.findViewById(R.id.amount_received_edit_text)).setText("50");
        idle();
        payment.findViewById(R.id.btn_confirm).performClick();
        idle();

        // shared: the chooser gets the receipt as a PDF file
        payment.findViewById(R.id.btn_send_receipt).performClick();
        Intent chooser = null;
        // The PDF is produced off the main looper, so this polls up to 100 rounds of about 20 ms,
        // draining every started intent each round and keeping the chooser.
        for (int i = 0; i < 100 && chooser == null; i++) {
            pause();
            for (Intent started; (started = shadowOf(payment).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                    chooser = started;
                }
            }
        }
        assertNotNull("the receipt was not shared", chooser);
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        Uri pdf = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // Every PDF file begins with the five bytes "%PDF-", so reading them through the content
        // resolver shows the shared URI holds a real PDF.
        try (InputStream in = context.getContentResolver().openInputStream(pdf)) {
            byte[] head = new byte[5];
            assertEquals(5, in.read(head));
            assertEquals("%PDF-", new String(head, "US-ASCII"));
        }

        // printed: the receipt with its total reaches the printer
        payment.findViewById(R.id.btn_print_receipt).performClick();
        String printed = "";
        // Output builds up as the printer receives it; each round decodes all of it as
        // windows-1250 and stops once "====" appears or after 250 rounds.
        for (int i = 0; i < 250 && !printed.contains("===="); i++) {
            pause();
            printed = new String(printer.received(), "windows-1250");
        }
        // (?s) lets .* cross line breaks; the lines must appear in this order, and " +" allows for
        // the receipt's column padding.
        assertTrue(printed, printed.matches("(?s).*To pay +35[.,]00 CZK.*Paid in cash +50[.,]00 CZK.*Change +15[.,]00 CZK.*"));
    }

    /**
     * Closes the Bluetooth link after each test, so the next test can open its own socket.
     */
    @After
    public void closeLink() throws Exception {
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Idles the main looper and then sleeps 20 ms so background threads progress between checks;
     * an interrupt fails the test.
     */
    private static void pause() {
        idle();
        try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
