/*
 * Tests Masterpass payments. setUp starts the Direct API server through McmPaymentTest, sets the
 * default currency to the profile's first currency if none is set, and creates the Masterpass
 * transaction service; tearDown destroys the service and stops the server. Each test takes the
 * payment intent from the overview path, builds PaymentMcmActivity and waits on its state label
 * while the server answers. The tests differ only in amount: 12.50 must end approved with a cash
 * receipt stored, and 6.66 must end declined.
 */
package com.telbelia.mpos.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.app.SmartPosTestApp;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.payment.McmPaymentTest;
import com.telbelia.mpos.ui.fragment.PaymentMcmReceiptFragment;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.service.XPayMasterpassTransactionService;
import com.telbelia.sdk.mpos.standin.StandInDirectApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;

import securetrading.mpos.trust.R;

/** A Masterpass payment from the overview's button, paid through the Direct API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class PaymentMcmActivityTest {

    private Application app;
    private StandInDirectApiServer server;
    private ServiceController<XPayMasterpassTransactionService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = McmPaymentTest.startDirectApi(app);
        // get(0) requires the profile to list at least one currency.
        CurrencyPrefs.setDefaultCurrencyIfUnset(SmartPosApp.getProfile().getCurrencies().get(0));
        // The service is created before any activity starts, so it exists when the payment screen
        // begins polling.
        service = Robolectric.buildService(XPayMasterpassTransactionService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    /**
     * Runs five idle passes of the main looper, then sleeps 20 ms so background work can post its
     * results. An interruption becomes an AssertionError.
     */
    private static void pause() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Fails early if the overview opened anything other than PaymentMcmActivity.
     */
    private Intent startMcmPaymentFromOverview(BigDecimal amount) {
        Intent started = McmPaymentTest.payByMcm(app, amount);
        assertEquals(PaymentMcmActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void paidPaymentIsStoredApprovedAndEndsOnItsCashReceipt() {
        Intent intent = startMcmPaymentFromOverview(new BigDecimal("12.50"));
        int id = intent.getIntExtra("transactionIdDb", -1);
        PaymentMcmActivity screen = Robolectric.buildActivity(PaymentMcmActivity.class, intent).setup().get();

        // the screen polls the payment's status: in process while the customer pays, then approved
        awaitState(screen, R.string.transaction_state_inprocess);
        PaymentMcmReceiptFragment receipt = null;
        // Polls up to 500 pauses of at least 20 ms each, at least ten seconds in all, until the
        // fragment tagged "receiptFragment" appears.
        for (int i = 0; i < 500 && receipt == null; i++) {
            pause();
            receipt = (PaymentMcmReceiptFragment) screen.getSupportFragmentManager().findFragmentByTag("receiptFragment");
        }

        assertNotNull("the paid payment showed no receipt", receipt);
        Transaction stored = new TransactionProvider(app).findById(id);
        assertEquals(XPayTransactionState.APPROVED, stored.getState());
        // The stored auth code must be "A" followed by the payment id.
        assertEquals("A" + stored.getPaymentId(), stored.getAuthCode());
        // compareTo ignores scale, so 12.5 and 12.50 both pass.
        assertEquals(0, new BigDecimal("12.50").compareTo(stored.getAmount()));
        boolean cashReceipt = false;
        for (TransactionReceipt r : stored.getReceipts()) {
            // |= keeps the flag true once any receipt is a cash receipt.
            cashReceipt |= r.getType() == ReceiptTypeEnum.CASH_RECEIPT.getValue();
        }
        assertTrue("no cash receipt was stored", cashReceipt);
    }

    @Test
    public void declinedPaymentEndsDeclinedOnTheQrScreen() {
        Intent intent = startMcmPaymentFromOverview(new BigDecimal("6.66"));
        PaymentMcmActivity screen = Robolectric.buildActivity(PaymentMcmActivity.class, intent).setup().get();

        awaitState(screen, R.string.transaction_state_declined);
        Transaction stored = new TransactionProvider(app).findById(intent.getIntExtra("transactionIdDb", -1));
        assertEquals(XPayTransactionState.DECLINED, stored.getState());
        // The declined payment must be stored as declined, not as a reversal.
        assertFalse(stored.isReversal());
    }

    /**
     * Polls up to 500 pauses until lbl_state shows the label's string in upper case. A missing
     * view counts as not yet shown, and if the text never matches it throws AssertionError naming
     * the expected text.
     */
    private static void awaitState(Activity screen, int label) {
        String expected = screen.getString(label).toUpperCase();
        for (int i = 0; i < 500; i++) {
            pause();
            TextView state = screen.findViewById(R.id.lbl_state);
            if (state != null && expected.equals(state.getText().toString())) {
                return;
            }
        }
        throw new AssertionError("the screen never showed " + expected);
    }
}
