/*
 * Drives card payments from the overview through the generic transaction service to a
 * StandInTerminalLink on a bonded Bluetooth device at MAC. setUp activates cards, stores the
 * terminal address and type, and registers the device as bonded. It also binds the service it
 * creates, so the app's binds reach that instance. startCardPaymentFromOverview opens the
 * overview, serves the terminal on the service's socket at most once per test, waits for
 * CONNECTED, and taps the card button. open builds PaymentCardActivity from the returned intent
 * and records transactionId, which awaitResult polls. The tests vary the amount and answer the
 * phone-side fragments, and the last one voids a sale through ReverseActivity.
 */
package com.telbelia.mpos.payment.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.overview.NewOverviewActivity;
import com.telbelia.mpos.overview.TransactionOptions;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.payment.common.TransactionStateFragment;
import com.telbelia.mpos.reversal.ReverseActivity;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.StandInTerminalLink;
import com.telbelia.sdk.mpos.service.XPayGenericTransactionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import securetrading.mpos.trust.R;

/**
 * Card payments from the overview's card button, through the SDK to the stand-in terminal over
 * Bluetooth: approval, decline and repeat, card and signature confirmation, receipt duplicate and
 * the reversal of the last approved payment.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

    /**
     * The same address is used for the bonded device and the terminal preference, tying the app's
     * setting to that device.
     */
    private static final String MAC = "00:11:22:33:44:55";

    private Application app;
    private XPayCurrency currency;
    /**
     * Created in setUp; its binder is what every bind to the service returns.
     */
    private ServiceController<XPayGenericTransactionService> service;
    /**
     * Set by open from the transactionIdDb extra. awaitResult and the assertions read the
     * transaction through it.
     */
    private int transactionId;
    /** One stand-in terminal serves the service's socket for the whole test. */
    private boolean served;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        currency = SmartPosApp.getProfile().getCurrencies().get(0);
        CurrencyPrefs.setDefaultCurrencyIfUnset(currency);
        AppPreferences.getInstance().setCardsActivated(true);
        // Stored together with the enabled flag and the device type, so the payment path has a
        // terminal configured.
        AppPreferences.getInstance().setIcmpDeviceAddress(MAC);
        SmartPosApp.getInstance().getPreferences().edit()
                .putBoolean("prefIcmpEnabled", true).putString("externalDeviceTypePref", "MP10").commit();
        // A Bluetooth device at MAC is given a name and made the adapter's only bonded device.
        BluetoothDevice terminal = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(terminal).setName("EFT4-MP10-1");
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(terminal);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        service = Robolectric.buildService(XPayGenericTransactionService.class).create();
        // Registering the created instance's binder for the service's component hands that same
        // binder to each bind the app makes, instead of creating another service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XPayGenericTransactionService.class), service.get().onBind(null));
    }

    private static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Drains the looper, then sleeps 20 ms so the terminal and service threads can make progress
     * between checks.
     */
    private static void pause() {
        idle();
        try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    private Intent startCardPaymentFromOverview(BigDecimal amount) throws Exception {
        TransactionRequest request = new TransactionRequest(XPayTransactionType.SALE,
                GoogleAnalyticsEvents.PaymentType.QUICK_SALE, null, Collections.emptySet());
        request.setAmountAndCurrency(amount, currency);
        TransactionOptions options = new TransactionOptions.TransactionOptionsBuilder()
                .withTransactionRequest(request)
                .withTransactionType(XPayTransactionType.SALE)
                .build();
        // the first screen starts the terminal service: connect the stand-in terminal to its socket
        Activity overview = Robolectric.buildActivity(NewOverviewActivity.class,
                NewOverviewActivity.createIntent(app, options)).setup().get();
        // The flag lets a later overview in the same test, as in the duplicate and void tests,
        // reuse the connected terminal rather than serving a second one.
        if (!served) {
            // pause is passed as the wait step between checks for the service's socket.
            StandInTerminalLink.serve(StandInTerminalLink.awaitSocket(service.get(), CardPaymentTest::pause));
            served = true;
        }
        // Up to 500 pauses, at least ten seconds of sleep, waiting for CONNECTED. The assertion
        // after the loop fails with the last status if the terminal never connected.
        for (int i = 0; i < 500 && ExternalDeviceMonitor.getInstance().getExternalDeviceState().status
                != XPayExternalDeviceStatus.CONNECTED; i++) {
            pause();
        }
        assertEquals(XPayExternalDeviceStatus.CONNECTED, ExternalDeviceMonitor.getInstance().getExternalDeviceState().status);
        ((EditText) overview.findViewById(R.id.editVariableSymbol)).setText("1234567890");
        ((EditText) overview.findViewById(R.id.editDoubleCheckVariableSymbol)).setText("1234567890");
        // Lets the overview react to the filled symbol fields before the card button is tapped.
        idle();
        Button card = null;
        for (int id : new int[]{R.id.btn_pay_1, R.id.btn_pay_2, R.id.btn_pay_3}) {
            Button button = overview.findViewById(id);
            // Matched by label because the slot that holds card payment is not fixed; the last
            // visible match is kept.
            if (button.isShown() && button.getText().toString().equals(app.getString(R.string.btn_title_pay_by_card))) {
                card = button;
            }
        }
        assertNotNull("no card button on the overview", card);
        card.performClick();
        idle();
        // Intents without a component are skipped until an explicit start or the end of the queue.
        Intent started = shadowOf(overview).getNextStartedActivity();
        while (started != null && started.getComponent() == null) {
            started = shadowOf(overview).getNextStartedActivity();
        }
        assertNotNull("the overview started no payment screen", started);
        assertEquals(PaymentCardActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Opens the card payment screen the overview started; the terminal then runs the payment. */
    private PaymentCardActivity start(BigDecimal amount) throws Exception {
        return open(startCardPaymentFromOverview(amount));
    }

    private PaymentCardActivity open(Intent intent) {
        // -1 is the default when the extra is missing.
        transactionId = intent.getIntExtra("transactionIdDb", -1);
        return Robolectric.buildActivity(PaymentCardActivity.class, intent).setup().get();
    }

    /** The stored transaction once the terminal's answer is stored. */
    private Transaction awaitResult() {
        // Re-reads up to 500 times until APPROVED or DECLINED. Other states keep it looping until
        // the limit, after which the last read is returned for the caller's assertion.
        Transaction stored = new TransactionProvider(app).findById(transactionId);
        for (int i = 0; i < 500 && stored.getState() != XPayTransactionState.APPROVED
                && stored.getState() != XPayTransactionState.DECLINED; i++) {
            pause();
            stored = new TransactionProvider(app).findById(transactionId);
        }
        return stored;
    }

    private Transaction pay(BigDecimal amount) throws Exception {
        start(amount);
        return awaitResult();
    }

    /** The screen the payment shows once it is of the given type. */
    private static <T extends Fragment> T await(PaymentCardActivity activity, Class<T> type) {
        // A fragment counts only once it is of the wanted type and its view exists, since click
        // and findViewById need the view.
        for (int i = 0; i < 500; i++) {
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (type.isInstance(shown) && shown.getView() != null) {
                return type.cast(shown);
            }
            pause();
        }
        throw new AssertionError("the payment showed no " + type.getSimpleName());
    }

    private static void click(Fragment fragment, int id) {
        // Assumes the fragment's view exists, which await guarantees for the fragments passed
        // here.
        fragment.getView().findViewById(id).performClick();
        idle();
    }

    @Test
    public void cardSaleIsApprovedByTheTerminalAndStored() throws Exception {
        // With 12.50 the terminal is expected to approve, and the stored card number is masked
        // except for its last four digits.
        Transaction stored = pay(new BigDecimal("12.50"));
        assertEquals(XPayTransactionState.APPROVED, stored.getState());
        assertEquals(0, new BigDecimal("12.50").compareTo(stored.getAmount()));
        assertEquals("************1234", stored.getPan());
    }

    @Test
    public void cardSaleDeclinedByTheTerminalIsStoredDeclined() throws Exception {
        // With 6.66 the payment is expected to come back declined, with the amount still stored.
        Transaction stored = pay(new BigDecimal("6.66"));
        assertEquals(XPayTransactionState.DECLINED, stored.getState());
        assertEquals(0, new BigDecimal("6.66").compareTo(stored.getAmount()));
        // only an approved card payment can be reversed
        Activity reverse = Robolectric.buildActivity(ReverseActivity.class,
                ReverseActivity.createIntent(app, PaymentMethodEnum.CARD, stored.getPaymentIdCard(), false)).setup().get();
        assertTrue(reverse.findViewById(R.id.warning_text).isShown());
        assertFalse(reverse.findViewById(R.id.btn_confirm).isShown());
    }

    @Test
    public void cardConfirmedOnThePhoneIsApproved() throws Exception {
        PaymentCardActivity activity = start(new BigDecimal("7.77"));
        // With 7.77 the payment shows the phone-side card confirmation; answering yes must lead to
        // approval.
        click(await(activity, ConfirmationCardFragment.class), R.id.btn_yes);
        assertEquals(XPayTransactionState.APPROVED, awaitResult().getState());
    }

    @Test
    public void cardRejectedOnThePhoneIsDeclinedAndRepeatGoesBackToTheOverview() throws Exception {
        PaymentCardActivity activity = start(new BigDecimal("7.77"));
        // Answering no leads to a stored decline, and the state fragment then offers the repeat
        // button.
        click(await(activity, ConfirmationCardFragment.class), R.id.btn_no);
        assertEquals(XPayTransactionState.DECLINED, awaitResult().getState());
        TransactionStateFragment state = await(activity, TransactionStateFragment.class);
        View repeat = state.getView().findViewById(R.id.btn_payment_repeat);
        // The repeat button can appear later than the fragment, so the test polls for it.
        for (int i = 0; i < 500 && !repeat.isShown(); i++) {
            pause();
        }
        assertTrue("no repeat button after the decline", repeat.isShown());
        repeat.performClick();
        idle();
        // The repeat tap finishes the payment screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signatureCapturedAndConfirmedOnThePhoneIsStoredWithTheApprovedPayment() throws Exception {
        PaymentCardActivity activity = start(new BigDecimal("9.99"));
        SignFragment sign = await(activity, SignFragment.class);
        SignatureView canvas = sign.signatureView;
        // Down at (10,10), move to (60,30) and up at (90,20), at 0, 10 and 20 ms, draw one stroke
        // so the signature is not empty.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 30, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 20, 0));
        idle();
        click(sign, R.id.btn_ok);
        click(await(activity, ConfirmSignatureFragment.class), R.id.btn_yes);
        // the phone asks once more before the signature goes to the terminal (the payment's own
        // dialog: a late print failure of an earlier test may show a dialog of its own)
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((AlertDialog) ((DialogFragment) fragment).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        Transaction stored = awaitResult();
        assertEquals(XPayTransactionState.APPROVED, stored.getState());
        // The stored signature names a file in the app's files directory, and that file must not
        // be empty.
        assertTrue(new File(app.getFilesDir(), stored.getSignatureOrFileName()).length() > 0);
    }

    @Test
    public void receiptDuplicateAfterAnUnknownResultShowsTheTerminalsLastReceipt() throws Exception {
        // An approved 12.50 sale first, so the terminal has a last receipt to repeat.
        pay(new BigDecimal("12.50"));
        // the terminal could not read the next request: its result stays unknown
        PaymentCardActivity activity = start(new BigDecimal("5.55"));
        TransactionStateFragment state = await(activity, TransactionStateFragment.class);
        // The duplicate button can appear after the fragment, so the test polls until it is shown.
        View duplicate = state.getView().findViewById(R.id.receipt_duplicate_btn);
        for (int i = 0; i < 500 && !duplicate.isShown(); i++) {
            pause();
        }
        // The 5.55 payment itself stays UNKNOWN; the duplicate does not change it.
        assertEquals(XPayTransactionState.UNKNOWN, new TransactionProvider(app).findById(transactionId).getState());
        duplicate.performClick();
        idle();
        await(activity, ReceiptFragment.class);
        // The newest stored purchase is the duplicate receipt itself, approved, and its text
        // contains the earlier sale's receipt line.
        Transaction copy = new TransactionProvider(app).findLastPurchase();
        assertEquals(XPayTransactionType.DUPLICATE_RECEIPT, copy.getTransactionType());
        assertEquals(XPayTransactionState.APPROVED, copy.getState());
        assertTrue(copy.getReceipts().iterator().next().getFullText().contains("P 1250\nAPPROVED"));
    }

    @Test
    public void lastApprovedCardPaymentIsVoidedThroughTheTerminal() throws Exception {
        Transaction sale = pay(new BigDecimal("12.50"));
        // Opens the reverse screen for the sale's card payment id, as the void flow would.
        ActivityController<ReverseActivity> reverse = Robolectric.buildActivity(ReverseActivity.class,
                ReverseActivity.createIntent(app, PaymentMethodEnum.CARD, sale.getPaymentIdCard(), false)).setup();
        reverse.get().findViewById(R.id.btn_confirm).performClick();
        idle();
        // Pausing and stopping the reverse screen mirrors it going to the background while the
        // payment screen it started runs.
        reverse.pause().stop();
        // Opening the intent the reverse screen started points transactionId at the void's own
        // record, which awaitResult then follows.
        open(shadowOf(reverse.get()).getNextStartedActivity());
        Transaction voided = awaitResult();
        // The void is stored approved, with the sale's full amount.
        assertEquals(XPayTransactionType.VOID, voided.getTransactionType());
        assertEquals(XPayTransactionState.APPROVED, voided.getState());
        assertEquals(0, new BigDecimal("12.50").compareTo(voided.getAmount()));
        // back on the reverse screen, its buttons still answer
        reverse.restart().resume();
        reverse.get().findViewById(R.id.btn_cancel).performClick();
        idle();
        assertTrue(reverse.get().isFinishing());
    }


}
