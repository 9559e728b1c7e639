/*
 * Runs a whole terminal update over a simulated Bluetooth link. Preferences and a bonded device
 * set up the MP10 terminal, the SDK service is bound in-process, and a StandInTerminal serves the
 * socket the service opens. Once the device monitor reports CONNECTED, the update screen is built.
 * The test waits for its start question, taps Yes and waits until the tracker records an update
 * for the terminal's address. Every wait is a polling loop around pause, which drains the main
 * looper and then sleeps, because the screen runs on the main looper while the terminal answers
 * from another thread.
 */
package com.telbelia.mpos.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.controller.ExternalTerminalController;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.util.TerminalUpdateTracker;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;
import com.telbelia.sdk.mpos.StandInTerminalLink;
import com.telbelia.sdk.mpos.service.XPayGenericTransactionService;
import com.telbelia.sdk.mpos.standin.StandInTerminal;
import com.telbelia.sdk.mpos.util.arp.ArpFid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import securetrading.mpos.trust.R;

/**
 * Job 5: a Bluetooth update of the connected terminal. The screen asks the terminal for its
 * information, asks whether to start, sends the update request through the SDK to the stand-in
 * terminal and, once the terminal approves it, records the update.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalUpdateActivityTest {

    private static final String MAC = "00:11:22:33:44:55";

    @Test
    public void approvedBluetoothUpdateIsRecorded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These settings are written before startTerminalService runs below, which is then
        // expected to connect to the bonded device with this address.
        AppPreferences.getInstance().setCardsActivated(true);
        AppPreferences.getInstance().setIcmpDeviceAddress(MAC);
        SmartPosApp.getInstance().getPreferences().edit()
                .putBoolean("prefIcmpEnabled", true).putString("externalDeviceTypePref", "MP10").commit();
        // The adapter reports this one named device as its only bonded device.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(device).setName("EFT4-MP10-1");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        ServiceController<XPayGenericTransactionService> service = Robolectric.buildService(XPayGenericTransactionService.class).create();
        // Routes bindService for the service's component to this in-process instance, so the app's
        // bind reaches the created service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XPayGenericTransactionService.class), service.get().onBind(null));

        // what every screen does on creation: start the terminal service, here to the stand-in
        ExternalTerminalController.getInstance().startTerminalService();
        // awaitSocket polls until the service's connector holds a socket; the terminal then serves
        // the far end of that socket on a daemon thread.
        StandInTerminal terminal = StandInTerminalLink.serve(StandInTerminalLink.awaitSocket(service.get(), TerminalUpdateActivityTest::pause));
        // Up to 500 pauses, each idling the looper and sleeping 20 ms, so about ten seconds at
        // worst before the assertion reports the failure.
        for (int i = 0; i < 500 && !isConnected(); i++) {
            pause();
        }
        assertTrue(isConnected());

        TerminalUpdateActivity activity = Robolectric.buildActivity(TerminalUpdateActivity.class,
                TerminalUpdateActivity.newIntent(app, XPayExternalDevice.MP10, true, 4)).setup().get();
        TextView yes = activity.findViewById(R.id.btn_two);
        String question = activity.getString(R.string.terminal_update_ask_to_start_old);
        // Both conditions are checked, because the question text alone does not show that the Yes
        // button is on screen and ready to click.
        for (int i = 0; i < 500 && !(yes.isShown() && question.equals(text(activity))); i++) {
            pause();
        }
        assertEquals(question, text(activity));
        assertEquals(activity.getString(R.string.yes), yes.getText().toString());
        // No update is recorded before the click, so the later true value comes from this run.
        assertFalse(TerminalUpdateTracker.getInstance().wasUpdatedToday(MAC));

        yes.performClick();
        for (int i = 0; i < 500 && !TerminalUpdateTracker.getInstance().wasUpdatedToday(MAC); i++) {
            pause();
        }
        assertTrue(TerminalUpdateTracker.getInstance().wasUpdatedToday(MAC));
        // Across all requests the terminal saw exactly two type fields, sT before sU.
        assertEquals("[sT, sU]", types(terminal).toString());
        // After the update the activity's container shows the WifiWarningMessageFragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof WifiWarningMessageFragment);
    }

    private static boolean isConnected() {
        return ExternalDeviceMonitor.getInstance().getExternalDeviceState().status == XPayExternalDeviceStatus.CONNECTED;
    }

    private static String text(TerminalUpdateActivity activity) {
        return ((TextView) activity.findViewById(butterknife.R.id.text)).getText().toString();
    }

    /** The transaction types the terminal was asked for, in order. */
    private static List<String> types(StandInTerminal terminal) {
        List<String> types = new ArrayList<>();
        // The list is walked while holding its monitor, because the terminal serves from its own
        // daemon thread.
        synchronized (terminal.getRequests()) {
            for (ArpMessage request : terminal.getRequests()) {
                for (ArpFid fid : request.getFids()) {
                    // Only fields with the X fid code and sub-fid 0 count; their value is the
                    // requested type.
                    if (fid.fid == FidEnum.X.getCode() && fid.subFid == 0) {
                        types.add(fid.value);
                    }
                }
            }
        }
        return types;
    }

    private static void pause() {
        // Twenty idle passes also run tasks posted by earlier tasks; the sleep then gives the
        // terminal's thread time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interruption fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }


}
