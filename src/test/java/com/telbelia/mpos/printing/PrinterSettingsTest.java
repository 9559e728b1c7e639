/*
 * Drives the printing settings screen under Robolectric. A shadowed adapter with one bonded device
 * feeds the printer list of SettingsPrintingFragment. The test then calls the fragment's
 * onPreferenceChange directly, as a click would, three times: with a Bluetooth address, with the
 * system printing entry and with the allowed checkbox. After each change it idles the main looper,
 * so that dialog transactions and status updates posted there have run before the fragment manager
 * and AppPreferences are checked. All three steps share one activity and one stored preference
 * set.
 */
package com.telbelia.mpos.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.ui.dialog.ManufacturerDialog;
import com.telbelia.mpos.ui.preference.BluetoothDevicePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1, the printer settings screen opened from Settings: it lists the system printing option and
 * the bonded Bluetooth printers, a Bluetooth printer asks for its make first, the system option is
 * applied at once and its status shown, and "printing allowed" switches the controls.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsTest {

    /**
     * The same string creates the bonded device and is passed as the new list value to
     * onPreferenceChange.
     */
    private static final String MAC = "5C:F3:70:01:02:03";

    @Test
    public void listsPrintersAppliesTheChoiceAndShowsItsStatus() {
        // Granted before the activity starts, because the fragment reads the bonded devices while
        // it builds its list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice device = bluetooth.getRemoteDevice(MAC);
        shadowOf(device).setName("Receipt printer");
        // BluetoothClass has no public constructor, so ReflectionHelpers calls its int constructor
        // to give the device a class value.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, 0x680)));
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(device));

        // setup() runs the activity through create, start and resume, so the fragment is attached
        // and has built its preferences before the loop looks for it.
        SettingsPrintingActivity activity = Robolectric.buildActivity(SettingsPrintingActivity.class).setup().get();
        SettingsPrintingFragment fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsPrintingFragment) {
                fragment = (SettingsPrintingFragment) f;
            }
        }
        BluetoothDevicePreference printers = fragment.findPreference("prefAvailablePrinters");
        // Two entries are expected: the system printing option first, then the bonded device. The
        // device entry only has to contain the name, since the shown text may hold more.
        List<CharSequence> shown = Arrays.asList(printers.getEntries());
        String systemPrinting = Manufacturer.ANDROID_PRINTING_FRAMEWORK.toString();
        assertEquals(2, shown.size());
        assertEquals(systemPrinting, shown.get(0).toString());
        assertTrue(shown.get(1).toString().contains("Receipt printer"));

        // a Bluetooth printer asks for its make
        assertTrue(fragment.onPreferenceChange(printers, MAC));
        // The make dialog is shown through a fragment transaction, which commits only when the
        // main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        boolean dialogShown = false;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The |= keeps the flag set once any fragment is the dialog, whatever order the
            // fragments come in.
            dialogShown |= f instanceof ManufacturerDialog;
        }
        assertTrue(dialogShown);

        // the system printing option applies at once and reports ready
        assertTrue(fragment.onPreferenceChange(printers, systemPrinting));
        shadowOf(Looper.getMainLooper()).idle();
        // The make is stored straight away, with no dialog, unlike the Bluetooth choice above.
        assertEquals(Manufacturer.ANDROID_PRINTING_FRAMEWORK, AppPreferences.getInstance().getPrinterManufacturer());
        Preference status = fragment.findPreference("prefDefaultPrinterStatus");
        // android.R.string.ok resolves per locale, so the expected summary is read from the same
        // activity instead of being written out.
        assertEquals(activity.getString(android.R.string.ok), status.getSummary().toString());

        CheckBoxPreference allowed = fragment.findPreference("prefPrintingAllowed");
        // The return value is not asserted here; only the stored flag and the test entry's enabled
        // state are checked.
        fragment.onPreferenceChange(allowed, false);
        assertFalse(AppPreferences.getInstance().isPrintingAllowed());
        // prefPrintingTest is one of the controls the allowed flag switches, so turning the flag
        // off must disable it.
        assertFalse(fragment.findPreference("prefPrintingTest").isEnabled());
    }
}
