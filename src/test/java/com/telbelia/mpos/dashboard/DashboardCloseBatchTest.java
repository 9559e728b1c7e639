/*
 * Runs a close batch from DashboardActivity against a StandInTerminal served on the socket that
 * XPayGenericTransactionService opens. setUp resets the terminal controller's started flag, turns
 * on cards and the external-device preferences for MAC, and pairs a Bluetooth device with that
 * address. It also binds the service name to a Robolectric-built instance. The test waits for the
 * device monitor to report CONNECTED, then confirms the dialog and runs the started
 * PaymentCardActivity. Finally it polls the database until the stored transaction is APPROVED.
 */
package com.telbelia.mpos.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.telbelia.mpos.controller.ExternalTerminalController;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.card.PaymentCardActivity;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.StandInTerminalLink;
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
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/** Close batch from home with the stand-in terminal connected: confirmed, run on the card payment screen, stored approved. */
@RunWith(RobolectricTestRunner.class)
public class DashboardCloseBatchTest {

    /**
     * Saved as the device address and given to the bonded Bluetooth device, so the configured
     * terminal is found among the paired ones.
     */
    private static final String MAC = "00:11:22:33:44:55";

    private Application app;
    private ServiceController<XPayGenericTransactionService> service;

    @Before
    public void setUp() throws Exception {
        // in a new process the terminal controller has not started its service yet
        Field started = ExternalTerminalController.class.getDeclaredField("serviceStarted");
        started.setAccessible(true);
        started.set(ExternalTerminalController.getInstance(), false);
        app = RuntimeEnvironment.getApplication();
        AppPreferences.getInstance().setWizardRequired(false);
        AppPreferences.getInstance().saveOldAppVersionCode();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppPreferences.getInstance().setCardsActivated(true);
        AppPreferences.getInstance().setIcmpDeviceAddress(MAC);
        // Written straight to the shared preferences and committed synchronously, so they are in
        // place before the dashboard reads them.
        com.telbelia.mpos.app.SmartPosApp.getInstance().getPreferences().edit()
                .putBoolean("prefIcmpEnabled", true).putString("externalDeviceTypePref", "MP10").commit();
        BluetoothDevice terminal = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(terminal).setName("EFT4-MP10-1");
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(terminal);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        // Binding to this component name hands back this instance's binder, so the app and the
        // test share one service.
        service = Robolectric.buildService(XPayGenericTransactionService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XPayGenericTransactionService.class), service.get().onBind(null));
    }

    /**
     * Idles the main looper 20 times, then sleeps 20 ms so background threads can progress; every
     * wait below is counted in these steps.
     */
    private static void pause() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    @Test
    public void closeBatchRunsOnTheConnectedTerminal() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // awaitSocket uses pause as its wait step. The served terminal records every request it
        // receives, for the check at the end.
        StandInTerminal terminal = StandInTerminalLink.serve(StandInTerminalLink.awaitSocket(service.get(), DashboardCloseBatchTest::pause));
        // Up to 500 steps, at least 10 s of sleep in all. The loop itself never fails; later steps
        // do if the terminal never connected.
        for (int i = 0; i < 500 && ExternalDeviceMonitor.getInstance().getExternalDeviceState().status
                != XPayExternalDeviceStatus.CONNECTED; i++) {
            pause();
        }
        // Drains the intents started during start-up, so the next read returns the one from the
        // close batch.
        while (shadowOf(dashboard).getNextStartedActivity() != null) {
            // screens the start opened itself
        }

        dashboard.openCloseBatch();
        pause();
        // The latest dialog is the confirmation opened by openCloseBatch.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pause();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(PaymentCardActivity.class.getName(), intent.getComponent().getClassName());
        TransactionRequest request = intent.getParcelableExtra("transaction_request");
        assertEquals(XPayTransactionType.CLOSE_BATCH, request.type);

        // Database id of the transaction created for the close batch; -1 when the extra is
        // missing.
        int id = intent.getIntExtra("transactionIdDb", -1);
        // Building the card screen from the same intent runs the close batch over the connected
        // terminal.
        Robolectric.buildActivity(PaymentCardActivity.class, intent).setup();
        Transaction stored = new TransactionProvider(app).findById(id);
        // Reads the row again after each step, up to 500 times, until its state is APPROVED.
        for (int i = 0; i < 500 && stored.getState() != XPayTransactionState.APPROVED; i++) {
            pause();
            stored = new TransactionProvider(app).findById(id);
        }
        assertEquals(XPayTransactionState.APPROVED, stored.getState());
        // At least one request must have reached the terminal.
        assertTrue(!terminal.getRequests().isEmpty());
    }


}
