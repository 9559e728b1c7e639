package com.telbelia.mpos.payment.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.controller.ExternalTerminalController;
import com.telbelia.mpos.database.TestDatabase;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.overview.NewOverviewActivity;
import com.telbelia.mpos.overview.TransactionOptions;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.service.XPayGenericTransactionService;
import com.telbelia.sdk.mpos.standin.StandInTerminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import securetrading.mpos.trust.R;

/** A card sale from the overview's card button, through the SDK to the stand-in terminal over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

    private static final String MAC = "00:11:22:33:44:55";

    private Application app;
    private XPayCurrency currency;
    private ServiceController<XPayGenericTransactionService> service;

    @Before
    public void setUp() throws Exception {
        // in a new process the terminal controller has not started its service yet (the screens
        // hold the controller statically, so it would keep the last test's service)
        Field started = ExternalTerminalController.class.getDeclaredField("serviceStarted");
        started.setAccessible(true);
        started.set(ExternalTerminalController.getInstance(), false);
        TestDatabase.reset();
        app = RuntimeEnvironment.getApplication();
        currency = SmartPosApp.getProfile().getCurrencies().get(0);
        CurrencyPrefs.setDefaultCurrencyIfUnset(currency);
        AppPreferences.getInstance().setCardsActivated(true);
        AppPreferences.getInstance().setIcmpDeviceAddress(MAC);
        SmartPosApp.getInstance().getPreferences().edit()
                .putBoolean("prefIcmpEnabled", true).putString("externalDeviceTypePref", "MP10").commit();
        BluetoothDevice terminal = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(terminal).setName("EFT4-MP10-1");
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(terminal);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        service = Robolectric.buildService(XPayGenericTransactionService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XPayGenericTransactionService.class), service.get().onBind(null));
    }

    private static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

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
        // the screen starts the terminal service: connect the stand-in terminal to its socket
        Activity overview = Robolectric.buildActivity(NewOverviewActivity.class,
                NewOverviewActivity.createIntent(app, options)).setup().get();
        serveTerminal(awaitSocket());
        for (int i = 0; i < 500 && ExternalDeviceMonitor.getInstance().getExternalDeviceState().status
                != XPayExternalDeviceStatus.CONNECTED; i++) {
            pause();
        }
        assertEquals(XPayExternalDeviceStatus.CONNECTED, ExternalDeviceMonitor.getInstance().getExternalDeviceState().status);
        ((EditText) overview.findViewById(R.id.editVariableSymbol)).setText("1234567890");
        ((EditText) overview.findViewById(R.id.editDoubleCheckVariableSymbol)).setText("1234567890");
        idle();
        Button card = null;
        for (int id : new int[]{R.id.btn_pay_1, R.id.btn_pay_2, R.id.btn_pay_3}) {
            Button button = overview.findViewById(id);
            if (button.isShown() && button.getText().toString().equals(app.getString(R.string.btn_title_pay_by_card))) {
                card = button;
            }
        }
        assertNotNull("no card button on the overview", card);
        card.performClick();
        idle();
        Intent started = shadowOf(overview).getNextStartedActivity();
        while (started != null && started.getComponent() == null) {
            started = shadowOf(overview).getNextStartedActivity();
        }
        assertNotNull("the overview started no payment screen", started);
        assertEquals(PaymentCardActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private Transaction pay(BigDecimal amount) throws Exception {
        Intent intent = startCardPaymentFromOverview(amount);
        int id = intent.getIntExtra("transactionIdDb", -1);
        Robolectric.buildActivity(PaymentCardActivity.class, intent).setup();
        Transaction stored = new TransactionProvider(app).findById(id);
        // until the terminal's answer is stored
        for (int i = 0; i < 500 && stored.getState() != XPayTransactionState.APPROVED
                && stored.getState() != XPayTransactionState.DECLINED; i++) {
            pause();
            stored = new TransactionProvider(app).findById(id);
        }
        return stored;
    }

    @Test
    public void cardSaleIsApprovedByTheTerminalAndStored() throws Exception {
        Transaction stored = pay(new BigDecimal("12.50"));
        assertEquals(XPayTransactionState.APPROVED, stored.getState());
        assertEquals(0, new BigDecimal("12.50").compareTo(stored.getAmount()));
        assertEquals("************1234", stored.getPan());
    }

    @Test
    public void cardSaleDeclinedByTheTerminalIsStoredDeclined() throws Exception {
        Transaction stored = pay(new BigDecimal("6.66"));
        assertEquals(XPayTransactionState.DECLINED, stored.getState());
        assertEquals(0, new BigDecimal("6.66").compareTo(stored.getAmount()));
    }

    private void serveTerminal(final BluetoothSocket socket) {
        final StandInTerminal terminal = new StandInTerminal();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    terminal.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
                } catch (IOException ignored) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** The socket the SDK's service opened to the terminal. */
    private BluetoothSocket awaitSocket() throws Exception {
        Field field = XPayGenericTransactionService.class.getDeclaredField("connector");
        field.setAccessible(true);
        for (int i = 0; i < 500; i++) {
            Object connector = field.get(service.get());
            if (connector != null) {
                java.lang.reflect.Method getSocket = connector.getClass().getSuperclass().getDeclaredMethod("getSocket");
                getSocket.setAccessible(true);
                return (BluetoothSocket) getSocket.invoke(connector);
            }
            pause();
        }
        throw new AssertionError("The service opened no socket");
    }
}
