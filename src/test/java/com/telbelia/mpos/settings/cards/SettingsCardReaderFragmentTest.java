package com.telbelia.mpos.settings.cards;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;

import com.telbelia.mpos.app.SmartPosTestApp;
import com.telbelia.mpos.settings.cards.activation.ActivationFragment;
import com.telbelia.mpos.ui.preference.BluetoothDevicePreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Card-terminal settings: picking a paired terminal starts its activation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class SettingsCardReaderFragmentTest {

    /** Runs the activation's background steps, so that none is still binding the SDK service when the test ends. */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() throws InterruptedException {
        background.shutdown();
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
    }

    @Test
    public void pickingAPairedTerminalStartsItsActivation() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice terminal = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(terminal).setName("MP200_0042");
        shadowOf(terminal).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(terminal));
        SettingsCardReaderActivity activity = Robolectric.buildActivity(SettingsCardReaderActivity.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("main_fragment");
        BluetoothDevicePreference terminals = (BluetoothDevicePreference) settings.findPreference("prefIcmpDiscovery");

        terminals.getOnPreferenceChangeListener().onPreferenceChange(terminals, "00:11:22:33:44:55");
        activity.getSupportFragmentManager().executePendingTransactions();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("terminal_activation_fragment") instanceof ActivationFragment);
    }
}
