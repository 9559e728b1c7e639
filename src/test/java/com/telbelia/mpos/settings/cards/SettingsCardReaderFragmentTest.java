/*
 * Registers one bonded Bluetooth device and binds the app to a real XPayGenericTransactionService.
 * Each test then calls the terminal preference's change listener and polls the main looper until
 * the settings screen shows a result dialog. The success test serves the service's socket with
 * StandInTerminal, checks the stored preferences and request counts, and then runs the connection
 * test through PaymentCardActivity over the same link. The failure test leaves the socket
 * unanswered and expects the revert messages. AsyncTask work runs on a thread pool that tearDown
 * shuts down after ending the link, so no task carries over into the next test.
 */
package com.telbelia.mpos.settings.cards;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.telbelia.mpos.app.SmartPosTestApp;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.card.PaymentCardActivity;
import com.telbelia.mpos.payment.common.TransactionStateFragment;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.MessageDialogFragment;
import com.telbelia.mpos.ui.preference.BluetoothDevicePreference;
import com.telbelia.sdk.mpos.RealSleepSystemClock;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPaySdk;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.StandInTerminalLink;
import com.telbelia.sdk.mpos.service.XPayGenericTransactionService;
import com.telbelia.sdk.mpos.standin.StandInTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import securetrading.mpos.trust.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Card-terminal settings: picking a paired terminal runs its activation against the stand-in
 * terminal over Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class, shadows = RealSleepSystemClock.class)
public class SettingsCardReaderFragmentTest {

    /**
     * Address of the single bonded device. The listener gets it as the new preference value, and
     * the preferences must store it.
     */
    private static final String MAC = "00:11:22:33:44:55";

    /**
     * Runs the background steps (the activation's and the SDK's own terminal tasks), so that none
     * is still running when the test ends.
     */
    private final ExecutorService background = Executors.newCachedThreadPool();
    private Application app;
    private ServiceController<XPayGenericTransactionService> service;
    /** The socket a stand-in terminal serves, if any. */
    private BluetoothSocket served;

    @Before
    public void setUp() {
        // Sends AsyncTask background work to the pool above, so tearDown can wait for all of it to
        // end.
        ShadowPausedAsyncTask.overrideExecutor(background);
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice terminal = adapter.getRemoteDevice(MAC);
        // The name is used again in the success dialog's title, and the bond state plus
        // setBondedDevices make this the only paired device that the adapter lists.
        shadowOf(terminal).setName("EFT4-MP10-1");
        shadowOf(terminal).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(terminal));
        // create() runs only onCreate. Its binder is registered so that a bindService from the app
        // reaches this same instance, which tearDown later reads and destroys.
        service = Robolectric.buildService(XPayGenericTransactionService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XPayGenericTransactionService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        // Reads the service's private "thread" field by reflection before the device is
        // deactivated, so the link thread can be joined below.
        Field field = XPayGenericTransactionService.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread link = (Thread) field.get(service.get());
        XPaySdk.getInstance().deactivateDevice();
        // the socket shadow's close() leaves the service's read waiting: the terminal hangs up, so
        // that the link ends within this test and reports nothing to the next one
        if (served != null && link != null) {
            shadowOf(served).getInputStreamFeeder().close();
            // Waits at most 5 seconds. If the thread is still alive then, the teardown continues
            // anyway.
            link.join(5000);
        }
        service.destroy();
        background.shutdown();
        // Fails the test if any pool task is still running 10 seconds after shutdown.
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
    }

    @Test
    public void pickingAPairedTerminalActivatesItAfterTheTerminalAndHostTests() throws Exception {
        SettingsCardReaderActivity activity = Robolectric.buildActivity(SettingsCardReaderActivity.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("main_fragment");
        BluetoothDevicePreference terminals = (BluetoothDevicePreference) settings.findPreference("prefIcmpDiscovery");

        // Calls the listener directly, as picking the entry in the list would, with the address as
        // the new value.
        terminals.getOnPreferenceChangeListener().onPreferenceChange(terminals, MAC);
        // awaitSocket is given pause, so the main looper keeps running while the service opens its
        // socket.
        served = StandInTerminalLink.awaitSocket(service.get(), SettingsCardReaderFragmentTest::pause);
        StandInTerminal terminal = StandInTerminalLink.serve(served);
        ActionDialog result = null;
        // Each pass idles the main looper five times and sleeps 10 ms, so 1000 passes wait at
        // least 10 seconds before the assertion below reports no dialog.
        for (int i = 0; i < 1000 && result == null; i++) {
            pause();
            result = findDialog(activity, ActionDialog.class);
        }

        assertNotNull("no activation result was shown", result);
        // The title is formatted with the device name set in setUp.
        assertEquals(app.getString(R.string.terminal_activated, "EFT4-MP10-1"), result.getArguments().getCharSequence("title").toString());
        AppPreferences prefs = AppPreferences.getInstance();
        assertTrue(prefs.isCardsActivated());
        assertEquals(MAC, prefs.getIcmpDeviceAddress());
        assertEquals(XPayExternalDevice.MP10, prefs.getExternalDeviceType());
        assertEquals(StandInTerminal.TERMINAL_ID, prefs.getActiveExternalDeviceTerminalId());
        // the terminal-info test, then the handshake through the terminal
        assertEquals(2, terminal.getRequests().size());

        // the connected terminal's connection test opens the card screen on a stored handshake
        settings.onPreferenceTreeClick(settings.findPreference("prefConnectionTest"));
        Intent test = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentCardActivity.class.getName(), test.getComponent().getClassName());
        // The intent carries the request in "transaction_request" and the database row id in
        // "transactionIdDb". A missing id reads as 0.
        assertEquals(XPayTransactionType.HANDSHAKE, ((TransactionRequest) test.getParcelableExtra("transaction_request")).type);
        assertEquals(XPayTransactionType.HANDSHAKE,
                new TransactionProvider(app).findById(test.getIntExtra("transactionIdDb", 0)).getTransactionType());

        // the card screen reaches the terminal over the link the activation opened, and shows its answer
        PaymentCardActivity payment = Robolectric.buildActivity(PaymentCardActivity.class, test).setup().get();
        Fragment shown = null;
        // Polls until the fragment container holds a TransactionStateFragment, or 1000 passes have
        // run.
        for (int i = 0; i < 1000 && !(shown instanceof TransactionStateFragment); i++) {
            pause();
            shown = payment.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        // One request more than the two that the activation sent: the handshake from the card
        // screen.
        assertEquals(3, terminal.getRequests().size());
        assertTrue("the card screen showed no result", shown instanceof TransactionStateFragment);
        assertEquals(XPayTransactionState.APPROVED,
                new TransactionProvider(app).findById(test.getIntExtra("transactionIdDb", 0)).getState());
    }

    @Test
    public void activationOfATerminalThatNeverAnswersIsRevertedAndReported() throws Exception {
        SettingsCardReaderActivity activity = Robolectric.buildActivity(SettingsCardReaderActivity.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("main_fragment");
        BluetoothDevicePreference terminals = (BluetoothDevicePreference) settings.findPreference("prefIcmpDiscovery");

        // the Bluetooth link comes up, but nothing answers on it
        terminals.getOnPreferenceChangeListener().onPreferenceChange(terminals, MAC);
        MessageDialogFragment failure = null;
        // 3000 passes give this loop at least 30 seconds, three times the success test's bound.
        for (int i = 0; i < 3000 && failure == null; i++) {
            pause();
            failure = findDialog(activity, MessageDialogFragment.class);
        }

        assertNotNull("no activation failure was shown", failure);
        String[] messages = failure.getArguments().getStringArray("messages");
        // Only the first and the last message are checked: the terminal communication error and
        // the revert result.
        assertEquals(app.getString(R.string.external_device_communication_error_terminal), messages[0]);
        assertEquals(app.getString(R.string.external_device_revert_ok), messages[messages.length - 1]);
        // After the revert, cards are not activated and no device address is stored.
        assertFalse(AppPreferences.getInstance().isCardsActivated());
        assertNull(AppPreferences.getInstance().getIcmpDeviceAddress());
    }

    /**
     * Returns the first fragment of the given type in the activity's fragment manager, or null.
     * Dialog fragments are listed there too.
     */
    private static <T extends Fragment> T findDialog(SettingsCardReaderActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /**
     * Idles the main looper five times so that chains of posted work can run, then sleeps 10 ms to
     * let the background threads progress.
     */
    private static void pause() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interrupt becomes an AssertionError, so it fails the test instead of being
            // swallowed.
            throw new AssertionError(e);
        }
    }


}
