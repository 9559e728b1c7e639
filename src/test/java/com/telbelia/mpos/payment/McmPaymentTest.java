/*
 * Runs MCM payments against a StandInDirectApiServer on a local port. startDirectApi points both
 * Direct API URLs and the merchant settings at that server and enables MCM before any screen
 * opens. setUp creates the Masterpass service directly, and tearDown destroys it and stops the
 * server after each test. payByMcm drives the overview's MCM button and polls until an explicit
 * screen starts; the tests read the stored transaction id and the pairing URL from that intent.
 * The remaining tests cover three things: the register request recorded on the bus,
 * ReversalService voiding a payment back-dated past its timeout, and a retry alarm when the server
 * no longer answers.
 */
package com.telbelia.mpos.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.overview.NewOverviewActivity;
import com.telbelia.mpos.overview.TransactionOptions;
import com.telbelia.mpos.reversal.ReversalService;
import com.telbelia.mpos.ui.activity.PaymentMcmActivity;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.mcmobile.TransactionRegisterRequest;
import com.telbelia.sdk.mpos.helper.McmRequestSigner;
import com.telbelia.sdk.mpos.service.BusRecorder;
import com.telbelia.sdk.mpos.service.XPayMasterpassTransactionService;
import com.telbelia.sdk.mpos.standin.StandInDirectApiServer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.Security;
import java.util.Collections;
import java.util.Date;

import securetrading.mpos.trust.R;

/** MCM payments against the Direct API stand-in: the start from the overview's MCM button, and the background voids. */
@RunWith(RobolectricTestRunner.class)
public class McmPaymentTest {

    /**
     * Kept so the private helpers and tests can build providers and read preferences for the same
     * application.
     */
    private Application app;
    /**
     * Held so tearDown can stop it and tests can ask it for the state of a payment id.
     */
    private StandInDirectApiServer server;
    /**
     * Created in setUp and destroyed in tearDown, so each test starts with a fresh service
     * instance.
     */
    private ServiceController<XPayMasterpassTransactionService> service;

    /** The Direct API stand-in, with the app's Masterpass settings pointing at it. */
    public static StandInDirectApiServer startDirectApi(Application app) throws IOException {
        // Android's platform provider signs the Direct API requests; on the JVM it is BouncyCastle
        Security.addProvider(new BouncyCastleProvider());
        // Port 0 is passed, so the code never assumes a fixed port; every URL below is read back
        // from getBaseUrl.
        StandInDirectApiServer server = new StandInDirectApiServer(0);
        // Both the A and B URLs point at the same server, so either one the app picks reaches it.
        // commit makes the values visible before the service reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefMcmDirectApiUrlA", server.getBaseUrl())
                .putString("prefMcmDirectApiUrlB", server.getBaseUrl())
                .putString("prefMcmSecretToken", "token")
                .putString("prefMcmMerchantId", "merchant")
                .putString("prefMcmAquirerCode", "acquirer")
                .putString("prefMcmTerminalId", "T1")
                .commit();
        // Both flags are set here so that any test calling this helper gets MCM offered on the
        // overview and the service active.
        AppPreferences.getInstance().setMcmActivated(true);
        AppPreferences.getInstance().setMcmServiceActive(true);
        return server;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started before the currency and service, so the service is created with its URLs already
        // pointing at the server.
        server = startDirectApi(app);
        CurrencyPrefs.setDefaultCurrencyIfUnset(SmartPosApp.getProfile().getCurrencies().get(0));
        // the screens ask the system to run the MCM service; here it is created directly
        service = Robolectric.buildService(XPayMasterpassTransactionService.class).create();
    }

    @After
    public void tearDown() {
        // The service is destroyed before the server stops.
        service.destroy();
        server.stop();
    }

    /**
     * Drains the main looper, then sleeps 20 ms so background work such as the HTTP calls to the
     * server can make progress; the polling loops repeat it.
     */
    private static void pause() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    /** Taps the overview's MCM button for the amount; returns the screen the overview started. */
    public static Intent payByMcm(Application app, BigDecimal amount) {
        // The profile's first currency, the same one setUp stores as default.
        XPayCurrency currency = SmartPosApp.getProfile().getCurrencies().get(0);
        TransactionRequest request = new TransactionRequest(XPayTransactionType.SALE,
                GoogleAnalyticsEvents.PaymentType.QUICK_SALE, null, Collections.emptySet());
        request.setAmountAndCurrency(amount, currency);
        Activity overview = Robolectric.buildActivity(NewOverviewActivity.class, NewOverviewActivity.createIntent(app,
                new TransactionOptions.TransactionOptionsBuilder().withTransactionRequest(request)
                        .withTransactionType(XPayTransactionType.SALE).build())).setup().get();
        // Lets the overview finish its start-up work before its fields are filled.
        pause();
        ((EditText) overview.findViewById(R.id.editVariableSymbol)).setText("1234567890");
        ((EditText) overview.findViewById(R.id.editDoubleCheckVariableSymbol)).setText("1234567890");
        pause();
        // Matched by label because which of the three slots holds MCM is not fixed; the last
        // matching visible button is kept.
        Button mcm = null;
        for (int id : new int[]{R.id.btn_pay_1, R.id.btn_pay_2, R.id.btn_pay_3}) {
            Button button = overview.findViewById(id);
            if (button.isShown() && button.getText().toString().equals(app.getString(R.string.btn_title_pay_by_mcm))) {
                mcm = button;
            }
        }
        assertNotNull("no MCM button on the overview", mcm);
        mcm.performClick();
        // the payment is registered with the server in the background
        for (int i = 0; i < 500; i++) {
            // Up to 500 rounds of at least 20 ms sleep each gives the registration roughly ten
            // seconds or more. Intents without a component are skipped, and the first explicit
            // start is returned.
            pause();
            Intent started = shadowOf(overview).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                return started;
            }
        }
        // Reached only after all 500 rounds passed with no explicit start.
        throw new AssertionError("the overview started no payment screen");
    }

    @Test
    public void mcmButtonRegistersThePaymentAndOpensTheMcmScreenWithItsPairingCode() {
        Intent started = payByMcm(app, new BigDecimal("12.50"));
        assertEquals(PaymentMcmActivity.class.getName(), started.getComponent().getClassName());
        // The database id travels in the transactionIdDb extra. A missing extra yields -1, which
        // matches no stored transaction.
        Transaction stored = new TransactionProvider(app).findById(started.getIntExtra("transactionIdDb", -1));
        assertEquals(PaymentMethodEnum.MCM, stored.getPaymentMethod());
        // compareTo ignores scale, so 12.5 and 12.50 count as equal. BigDecimal.equals would treat
        // them as different.
        assertEquals(0, new BigDecimal("12.50").compareTo(stored.getAmount()));
        // the payment the server registered, and its pairing address for the screen's code
        assertEquals("INPROCESS", server.getState(stored.getPaymentId()));
        // The pairing URL is expected to be the server's base URL with "pair/" and the stored
        // payment id appended.
        assertEquals(server.getBaseUrl() + "pair/" + stored.getPaymentId(), started.getStringExtra("master_pass_pairing_url"));
    }

    @Test
    public void mcmPaymentIsRegisteredWithTheValidityInSeconds() throws Exception {
        // Created before the payment so it records the events posted while it runs. It is closed
        // in finally so a failing assertion still releases it.
        BusRecorder bus = new BusRecorder();
        try {
            payByMcm(app, new BigDecimal("12.50"));
            // the register request the payment sent, as the service serializes it for the server
            TransactionRegisterRequest sent = bus.all(TransactionRegisterRequest.class).get(0);
            // Serialized with the same signer the app uses and parsed as JSON, so the test sees
            // the body as the server would receive it.
            JSONObject body = new JSONObject(sent.serialize(app, new McmRequestSigner(app)));
            // The validity field inside the request object must be 120.
            assertEquals(120, body.getJSONObject("request").getInt("validity"));
        } finally {
            bus.close();
        }
    }

    /** Dates the stored payment ten minutes back, beyond the reversal timeout. */
    private void startedLongAgo(int id) {
        // A fresh provider reads the stored payment, and update writes the older date back so
        // ReversalService sees it.
        TransactionProvider transactions = new TransactionProvider(app);
        Transaction open = transactions.findById(id);
        // 10 * 60 * 1000 = 600000 ms, so the stored date becomes ten minutes before now.
        open.setDate(new Date(System.currentTimeMillis() - 10 * 60 * 1000));
        transactions.update(open);
    }

    @Test
    public void reversalServiceVoidsAnMcmPaymentLeftOpenBeyondTheTimeout() {
        int id = payByMcm(app, new BigDecimal("12.50")).getIntExtra("transactionIdDb", -1);
        TransactionProvider transactions = new TransactionProvider(app);
        // a payment still in progress is left alone
        Robolectric.buildService(ReversalService.class).create().startCommand(0, 1);
        // Twenty-five pauses give the service at least half a second (25 × 20 ms) to act before
        // the test checks that it left the payment alone.
        for (int i = 0; i < 25; i++) {
            pause();
        }
        // The flag stays set and the server still reports INPROCESS, so the first run neither
        // voided nor altered the recent payment.
        assertTrue(transactions.findById(id).isReversal());
        assertEquals("INPROCESS", server.getState(transactions.findById(id).getPaymentId()));

        startedLongAgo(id);
        // A second service run, now against the back-dated payment.
        Robolectric.buildService(ReversalService.class).create().startCommand(0, 1);
        // Polls until the flag clears or 500 rounds pass; the assertions below then report
        // whatever state was reached.
        for (int i = 0; i < 500 && transactions.findById(id).isReversal(); i++) {
            pause();
        }
        Transaction voided = transactions.findById(id);
        assertFalse(voided.isReversal());
        // After the void, the stored state is DECLINED and the server records the payment as
        // REVERSAL.
        assertEquals(XPayTransactionState.DECLINED, voided.getState());
        assertEquals("REVERSAL", server.getState(voided.getPaymentId()));
    }

    @Test
    public void voidTheServerDoesNotAnswerIsRetriedInAMinute() {
        int id = payByMcm(app, new BigDecimal("12.50")).getIntExtra("transactionIdDb", -1);
        startedLongAgo(id);
        // the server cannot be reached any more
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefMcmDirectApiUrlA", "http://127.0.0.1:1/")
                .putString("prefMcmDirectApiUrlB", "http://127.0.0.1:1/")
                .commit();
        // The shadow exposes the alarms the app schedules, which is where the retry is looked for.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Robolectric.buildService(ReversalService.class).create().startCommand(0, 1);
        boolean retry = false;
        // Polls until a matching alarm appears or 500 rounds pass.
        for (int i = 0; i < 500 && !retry; i++) {
            pause();
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // An alarm counts as the retry when the intent saved in its PendingIntent targets
                // ReversalService. The |= keeps retry true once any alarm matches.
                retry |= ReversalService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            }
        }
        assertTrue("no retry scheduled", retry);
        // The payment keeps its flag, since the void never reached the server.
        assertTrue(new TransactionProvider(app).findById(id).isReversal());
    }
}
