/*
 * Runs the printer settings screen, where the user turns printing on or off, picks a printer, sees
 * its connection status, picks a code page and prints a test receipt. A chosen printer is stored
 * in the shared PrinterManager, and saved settings are read from and written to AppPreferences.
 * Status comes back as event-bus events that rewrite the status summary and turn the controls on
 * or off. The flags checkingPrinterStatus and waitForConnect track a connection check that is
 * still running. onCreate must run first, because it finds every preference and registers with the
 * bus; onDestroy unregisters.
 */
package com.telbelia.mpos.printing;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.payment.ReceiptPrintFragment;
import com.telbelia.mpos.printing.bus.PrinterConnectedEvent;
import com.telbelia.mpos.printing.bus.PrinterDisconnectedEvent;
import com.telbelia.mpos.printing.bus.PrinterStatus;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.ManufacturerDialog;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.mpos.ui.fragment.BasePreferenceFragment;
import com.telbelia.mpos.ui.preference.BluetoothDevicePreference;
import com.telbelia.mpos.ui.preference.ListPreference;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.Set;

import securetrading.mpos.trust.R;

public class SettingsPrintingFragment extends BasePreferenceFragment
        implements Preference.OnPreferenceChangeListener {

    private static final String TAG = Log2.shortTagOf(SettingsPrintingFragment.class);

    /**
     * These strings are matched against list values and the stored printer address to pick out
     * printers that are not Bluetooth devices.
     */
    private static final String googleCloudPrintValue = Manufacturer.GOOGLE_CLOUD_PRINT.toString();
    private static final String androidPrintingValue = Manufacturer.ANDROID_PRINTING_FRAMEWORK.toString();
    private static final String sunmiValue = Manufacturer.SUNMI_V1.toString();

    /**
     * Keys are XPayExternalDevice ordinals. Only VEGA3000 is put here, so setBluetoothPrinter
     * rejects every other terminal.
     */
    private static final SparseArray<Manufacturer> manufacturersByDevice = new SparseArray<>(1);

    static {
        manufacturersByDevice.put(XPayExternalDevice.VEGA3000.ordinal(), Manufacturer.VEGA_3000);
    }

    private CheckBoxPreference printingAllowedPreference;
    private BluetoothDevicePreference printersPreference;
    private Preference defaultPrinterStatusPreference;
    private ListPreference codePagePreference;
    private Preference testPrintPreference;
    /**
     * Set by startConnecting and cleared by onPrinterStatus. While it is true, onPreferenceChange
     * and onResume keep the status entry disabled.
     */
    private boolean checkingPrinterStatus;
    /**
     * Set when a check starts on a printer that is not ready, or when no printer name is known.
     * onPrinterConnected consumes it once.
     */
    private boolean waitForConnect;
    /**
     * A LinkedHashSet keeps the listing order for the list entries, and drops duplicates according
     * to each printer's equals.
     */
    private Set<Printer> printers = new LinkedHashSet<>();
    private PrinterManager printerManager;
    private Handler handler;

    /**
     * Static entry point that makes a supported terminal the Bluetooth printer. It also turns
     * printing on and logs analytics. An unmapped terminal throws IllegalArgumentException before
     * anything is changed.
     */
    public static void setBluetoothPrinter(BluetoothDevice bluetoothDevice, XPayExternalDevice terminalManufacturer) {
        Manufacturer manufacturer = manufacturersByDevice.get(terminalManufacturer.ordinal());

        if (manufacturer == null) {
            throw new IllegalArgumentException("Unsupported terminal manufacturer " + terminalManufacturer);
        }

        Log2.debug(TAG, "setting terminal '" + terminalManufacturer + "' as bluetooth printer. BT device: " + bluetoothDevice);
        PrinterManager.getInstance().setPrinter(new BluetoothPrinter(manufacturer, bluetoothDevice));
        AppPreferences.getInstance().setPrintingAllowed(true);
        sendManufacturerAnalytics(manufacturer);
    }

    /**
     * A NullPointerException from analytics is swallowed, so logging never stops a printer from
     * being selected.
     */
    private static void sendManufacturerAnalytics(Manufacturer printerManufacturer) {
        try {
            GoogleAnalyticsEvents.logEvent("printer", printerManufacturer.getKey());
        } catch (NullPointerException e) {
            // Don't need to add special handling here
        }
    }

    /**
     * The printer must be stored in the manager before startConnecting, because updateControls
     * reads the printer back from PrinterManager.
     */
    private void selectPrinter(Printer printer) {
        printerManager.setPrinter(printer);
        startConnecting();
        printersPreference.setSummary(printer.getName());
    }

    /**
     * Entries and values are both the code page names, so the stored code page is the same as the
     * text shown.
     */
    private void populateCodePages(ListPreference defaultCodePagePreference) {
        if (defaultCodePagePreference == null) {
            return;
        }

        CodePageTable.CodePage[] values = CodePageTable.getCodePageNames();

        CharSequence[] list = new CharSequence[values.length];
        int index = 0;
        for (CodePageTable.CodePage value : values) {
            list[index++] = value.toString();
        }
        defaultCodePagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false for a value that is not a CharSequence leaves the preference and
                // the stored code page unchanged.
                if (!(newValue instanceof CharSequence)) {
                    return false;
                }
                CharSequence charSequence = (CharSequence) newValue;
                AppPreferences.getInstance().setPrinterCodePage(charSequence.toString());
                return true;
            }
        });

        defaultCodePagePreference.setEntries(list);
        defaultCodePagePreference.setEntryValues(list);

        // The stored code page is set after the entries exist, so it can match one of them.
        defaultCodePagePreference.setValue(AppPreferences.getInstance().getPrinterCodePage());
    }

    /**
     * Entries show getName() and values hold getAddress(). Both arrays are filled in one pass over
     * the set so they stay index-aligned. Selection and restore code match against getAddress(). An
     * empty set yields empty lists.
     */
    private void populatePrinters(ListPreference listPreference, Set<Printer> abstractPrinters) {
        CharSequence[] list = new CharSequence[abstractPrinters.size()];
        CharSequence[] values = new CharSequence[abstractPrinters.size()];

        int index = 0;
        for (Printer value : abstractPrinters) {
            list[index] = value.getName();
            values[index] = value.getAddress();
            index += 1;
        }
        listPreference.setEntries(list);
        listPreference.setEntryValues(values);

        String printerAddress = AppPreferences.getInstance().getPrinterAddress();
        if (printerAddress != null) {
            listPreference.setValue(printerAddress);
        }
    }

    /**
     * The enabled argument is the caller's readiness. All three controls also need a printer, and
     * the code page also needs the manufacturer to support changing it.
     */
    private void updateControls(boolean enabled) {
        Printer printer = PrinterManager.getInstance().getPrinter();

        boolean isPrinterSet = printer != null;
        defaultPrinterStatusPreference.setEnabled(enabled && isPrinterSet);
        testPrintPreference.setEnabled(enabled && isPrinterSet);
        // Because && short-circuits, getManufacturer() is only called when a printer is set.
        codePagePreference.setEnabled(enabled && isPrinterSet && printer.getManufacturer().isSupportCodePageChange());
    }

    /**
     * The stored address is matched first against the cloud and Android framework values, then
     * against getAddress() of the listed printers. If it is empty or unmatched, the status becomes
     * NOT_CONNECTED. A stored address with no stored manufacturer returns early and leaves the
     * status summary unchanged.
     */
    private void restoreSelectedPrinter() {
        String address = AppPreferences.getInstance().getPrinterAddress();

        if (googleCloudPrintValue.equals(address)) {
            selectPrinter(new GoogleCloudPrinter());
            return;
        }
        if (androidPrintingValue.equals(address)) {
            selectPrinter(new AndroidPrintingPrinter());
        } else if (!StringUtils.isEmpty(address)) {
            Manufacturer manufacturer = AppPreferences.getInstance().getPrinterManufacturer();

            if (manufacturer == null) {
                return;
            }

            for (Printer printer : printers) {
                if (printer.getAddress().equals(address)) {
                    // A fresh BluetoothPrinter is built from the listed entry's name and address
                    // plus the stored manufacturer, because a listed entry such as
                    // StubBluetoothPrinter has no manufacturer of its own.
                    selectPrinter(new BluetoothPrinter(manufacturer, printer.getName(), printer.getAddress()));
                    return;
                }
            }
        }
        onPrinterStatus(new PrinterStatus(PrinterStatus.State.NOT_CONNECTED));
    }

    /**
     * Shows the please-wait summary and disables the controls. They stay that way until
     * onPrinterStatus clears checkingPrinterStatus.
     */
    private void startConnecting() {
        checkingPrinterStatus = true;
        updateControls(false);
        defaultPrinterStatusPreference.setSummary(getString(R.string.please_wait));

        if (!printerManager.isPrinterReady()) {
            waitForConnect = true;
        }
    }

    /**
     * Builds a sample cash receipt and pushes a ReceiptPrintFragment for it. The host activity
     * must be a BaseActivity.
     */
    private void printTestReceipt() {
        ReceiptReference receiptReference = new ReceiptReference(getString(R.string.model_receipt_short));
        TransactionReceipt model = new TransactionReceipt();
        model.setText(receiptReference.getReceiptId());
        model.setLogo(receiptReference.getReceipt());
        model.setType(ReceiptTypeEnum.CASH_RECEIPT.getValue());
        ReceiptPrintFragment receiptPrintFragment = ReceiptPrintFragment.newInstance(model);
        ((BaseActivity) getActivity()).addFragment(receiptPrintFragment);
    }

    /**
     * Used for choices the user makes. Unlike a plain selectPrinter, as used on restore, it also
     * logs the manufacturer.
     */
    private void applyPrinter(Printer printer) {
        selectPrinter(printer);
        sendManufacturerAnalytics(printer.getManufacturer());
    }

    /**
     * Unlike updateControls, this also toggles the printer list, and test print here does not
     * require a printer. onPreferenceChange calls updateControls right after, which narrows these
     * states again.
     */
    private void setPrinterControlsEnabled(boolean enabled) {
        Printer printer = PrinterManager.getInstance().getPrinter();

        printersPreference.setEnabled(enabled);
        codePagePreference.setEnabled(enabled && printer != null && printer.getManufacturer().isSupportCodePageChange());
        testPrintPreference.setEnabled(enabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An open printer picker is closed. Its refresh is posted to the handler, so it runs after
        // onResume returns, when printers has already been rebuilt below.
        if (printersPreference.getDialog() != null && printersPreference.getDialog().isShowing()) {
            printersPreference.getDialog().dismiss();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    printersPreference.refresh();
                }
            });
        }

        Printer printer = PrinterManager.getInstance().getPrinter();
        String printerName;

        // The live printer's name is preferred; the stored name is the fallback when no printer
        // object exists yet.
        if (printer == null) {
            printerName = AppPreferences.getInstance().getPrinterName();
        } else {
            printerName = printer.getName();
        }

        // With no name known, the screen waits for a connect event instead of starting a check.
        if (StringUtils.isEmpty(printerName)) {
            waitForConnect = true;
            checkingPrinterStatus = false;
        } else {
            printersPreference.setSummary(printerName);

            // A null summary means no status has been shown yet; for example, onCreate clears it
            // when the manager has no printer. In that case a check starts here.
            if (defaultPrinterStatusPreference.getSummary() == null) {
                startConnecting();
            }
        }

        // The set is cleared before listing again, so devices that are no longer reported drop out
        // of the choices.
        printers.clear();
        printers.addAll(printerManager.listPrinters());
        populatePrinters(printersPreference, printers);

        if (!StringUtils.isEmpty(printerName) && !checkingPrinterStatus) {
            defaultPrinterStatusPreference.setEnabled(true);
        }

        boolean printingAllowed = AppPreferences.getInstance().isPrintingAllowed();
        // Replays the stored flag through the change handler so every control state follows it.
        // The flag is written back to AppPreferences, but the checkbox itself is not set here.
        onPreferenceChange(printingAllowedPreference, printingAllowed);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike onResume, the set is not cleared here. Newly listed printers are added, and ones
        // already present are merged by equals.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            printers.addAll(printerManager.listPrinters());
            populatePrinters(printersPreference, printers);
            printersPreference.refresh();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles changes to the printer bonded state depending on if printer is in use
     */
    public void onBondStateChanged(final BluetoothDevice device, int bondState) {
        // Only the current printer's address matters. BOND_BONDED re-selects it, and any other
        // state, including BOND_BONDING, marks it not connected; the log shows that case as
        // "unbonded".
        String currentPrinterAddress = AppPreferences.getInstance().getPrinterAddress();

        Log2.verbose(TAG, "Device '" + device + "' changed its bonded state to " +
                (bondState == BluetoothDevice.BOND_BONDED ? "bonded" : "unbonded") + ". Current printer address is '" + currentPrinterAddress + '\'');

        if (device.getAddress().equals(currentPrinterAddress)) {
            if (bondState == BluetoothDevice.BOND_BONDED) {
                restoreSelectedPrinter();
            } else {
                onPrinterStatus(new PrinterStatus(PrinterStatus.State.NOT_CONNECTED));
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Nothing to do here
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // Three fixed keys apply their printer at once. A Bluetooth address only opens
        // ManufacturerDialog, and the handler's case 3 later builds the printer from a
        // Manufacturer and a StubBluetoothPrinter. An unknown key falls through to false, which
        // refuses the change.
        if (preference.getKey().equals("prefAvailablePrinters")) {
            String key = (String) value;

            if (googleCloudPrintValue.equals(key)) {
                applyPrinter(new GoogleCloudPrinter());
                return true;
            } else if (androidPrintingValue.equals(key)) {
                applyPrinter(new AndroidPrintingPrinter());
                return true;
            } else if (sunmiValue.equals(key)) {
                applyPrinter(StubSunmiPrinter.INSTANCE);
                return true;
            }

            for (Printer printer : printers) {
                if (printer.getAddress().equals(key)) {
                    ManufacturerDialog manufacturerDialog = ManufacturerDialog.create(printer, 3);
                    getBaseActivity().showDialog(manufacturerDialog);
                    return true;
                }
            }
        } else if (preference.getKey().equals("prefPrintingAllowed")) {
            // onResume passes an autoboxed Boolean here, so the cast also works for those calls.
            boolean printingAllowed = (boolean) value;
            AppPreferences.getInstance().setPrintingAllowed(printingAllowed);
            setPrinterControlsEnabled(printingAllowed);
            // printer controls are enabled only while the printer status is OK
            boolean readyToConfig = StringUtils.objectToString(defaultPrinterStatusPreference.getSummary(), false).equals(
                    getString(android.R.string.ok)) && printingAllowed;
            // For example, a summary equal to the OK string with printing allowed enables the
            // controls, while the please-wait text disables them.
            updateControls(readyToConfig);

            CharSequence printerName = printersPreference.getSummary();

            // The status entry can only be clicked when a printer name is shown, no check is
            // running and printing is allowed.
            defaultPrinterStatusPreference.setEnabled(!StringUtils.isEmpty(printerName) && !checkingPrinterStatus && printingAllowed);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(this);
    }

    @Override
    public int getTitleResId() {
        return R.string.printer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated before any findPreference call. Events that arrive before
        // defaultPrinterStatusPreference is assigned are dropped by the null guard in
        // onPrinterStatus.
        addPreferencesFromResource(R.xml.settings_printing);
        EventBusHelper.register(this);

        printerManager = PrinterManager.getInstance();
        // Created on the main thread in onCreate, so posted work and messages run on that thread.
        handler = new SettingsPrintingHandler(this);

        printingAllowedPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("prefPrintingAllowed");
        printersPreference = (BluetoothDevicePreference) getPreferenceScreen().findPreference("prefAvailablePrinters");

        defaultPrinterStatusPreference = getPreferenceScreen().findPreference("prefDefaultPrinterStatus");
        codePagePreference = (ListPreference) getPreferenceScreen().findPreference("prefExternalPrinterCodePage");
        testPrintPreference = getPreferenceScreen().findPreference("prefPrintingTest");

        getPreferenceScreen()
                .findPreference("prefSupportedPrinters")
                .setSummary(printerManager.getSupportedPrintersText());

        printingAllowedPreference.setOnPreferenceChangeListener(this);
        printersPreference.setOnPreferenceChangeListener(this);

        populateCodePages(codePagePreference);

        printers.addAll(printerManager.listPrinters());
        populatePrinters(printersPreference, printers);

        // On recreation, the status text and the checking flag come back from the saved state. The
        // controls are enabled only if that text equals the OK string.
        if (savedInstanceState != null) {
            String state = StringUtils.objectToString(savedInstanceState.getString("printerStatusText"), false);
            defaultPrinterStatusPreference.setSummary(state);
            checkingPrinterStatus = savedInstanceState.getBoolean("checkingPrinterStatus");
            updateControls(state.equals(getString(android.R.string.ok)));
        } else {
            // On a fresh start, a printer already held by the manager starts a check at once.
            // Otherwise the summary is cleared, so onResume can start one from the stored name.
            Printer printer = PrinterManager.getInstance().getPrinter();
            if (printer != null) {
                startConnecting();
                printersPreference.setSummary(printer.getName());
            } else {
                defaultPrinterStatusPreference.setSummary(null);
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Clicking the status entry retries the connection check.
        if ("prefDefaultPrinterStatus".equals(preference.getKey())) {
            startConnecting();
        }

        if ("prefPrintingTest".equals(preference.getKey())) {
            ActionDialog alertDialog;

            // The test print needs a printer that is set and ready. Printers that cannot change
            // code page print at once; the others first get a confirm dialog.
            if (printerManager.getPrinter() == null || !printerManager.isPrinterReady()) {
                alertDialog = ActionDialog.create(getString(R.string.dialog_warning_title),
                        getResources().getString(R.string.printer_not_connected), 0, 0);
                getBaseActivity().showDialog(alertDialog);
            } else {
                Printer printer = printerManager.getPrinter();

                if (!printer.getManufacturer().isSupportCodePageChange()) {
                    printTestReceipt();
                } else {
                    alertDialog = ActionDialog.create(getString(R.string.test_printing),
                            getString(R.string.test_printing_confirm), 0, 2, -1);
                    getBaseActivity().showDialog(alertDialog);
                }
            }
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((ResultCallback) getActivity()).onMessage(handler.obtainMessage(2));
        ((ResultCallback) getActivity()).onMessage(handler.obtainMessage(3));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the values that onCreate restores, so the status text and checking flag survive
        // recreation.
        outState.putBoolean("waitForConnect", waitForConnect);
        outState.putString("printerStatusText", StringUtils.objectToString(defaultPrinterStatusPreference.getSummary(), true));
        outState.putBoolean("printerStatusPrefEnabled", defaultPrinterStatusPreference.isEnabled());
        outState.putBoolean("checkingPrinterStatus", checkingPrinterStatus);
        super.onSaveInstanceState(outState);
    }

    /**
     * Refreshes the printer list when the Bluetooth adapter state changes and restores the selected printer once it is on.
     *
     * @param action Bluetooth adapter state, e.g. BluetoothAdapter.STATE_ON
     */
    public void onConnectionStateChanged(int action) {
        // Any state other than STATE_ON, such as turning off, empties the list and marks the
        // printer not connected. STATE_ON adds the current listing without clearing it, then
        // re-selects the stored printer.
        if (action != BluetoothAdapter.STATE_ON) {
            printers.clear();
            populatePrinters(printersPreference, printers);
            onPrinterStatus(new PrinterStatus(PrinterStatus.State.NOT_CONNECTED));
            checkingPrinterStatus = false;
        } else {
            printers.addAll(printerManager.listPrinters());
            populatePrinters(printersPreference, printers);
            restoreSelectedPrinter();
        }
    }

    @Subscribe
    public void onPrinterConnected(PrinterConnectedEvent ignored) {
        // Acts only when a check is pending, and clears the flag so the event counts once. If the
        // manager still reports not ready, the event is handled as a disconnect; when it is ready,
        // the status is left to a later PrinterStatus event.
        if (waitForConnect) {
            waitForConnect = false;

            if (!printerManager.isPrinterReady()) {
                onPrinterNotConnected(new PrinterDisconnectedEvent());
            }
        }
    }

    @Subscribe
    public void onPrinterNotConnected(PrinterDisconnectedEvent printerDisconnectedEvent) {
        onPrinterStatus(new PrinterStatus(PrinterStatus.State.NOT_CONNECTED));
        waitForConnect = false;
    }

    @Subscribe
    public void onPrinterStatus(PrinterStatus printerStatus) {
        // Guards against events that arrive before onCreate has found the preference.
        if (defaultPrinterStatusPreference == null) {
            return;
        }

        String state = getString(printerStatus.state.descriptionsId);
        defaultPrinterStatusPreference.setSummary(state);

        Printer printer = PrinterManager.getInstance().getPrinter();
        defaultPrinterStatusPreference.setEnabled(AppPreferences.getInstance().isPrintingAllowed() && printer != null);
        checkingPrinterStatus = false;
        // Controls are enabled only for the NORMAL state with a printer set; every other state
        // keeps them disabled.
        updateControls(printerStatus.state == PrinterStatus.State.NORMAL && PrinterManager.getInstance().getPrinter() != null);
    }

    /**
     * Holds the fragment through a WeakReference so queued messages do not keep it alive. A
     * message that arrives after it is collected is logged and dropped.
     */
    private static class SettingsPrintingHandler extends Handler {

        private final WeakReference<SettingsPrintingFragment> fragmentRef;

        public SettingsPrintingHandler(SettingsPrintingFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            SettingsPrintingFragment fragment = fragmentRef.get();

            if (fragment == null) {
                Log2.warn(TAG, "SettingsPrintingFragment was garbage collected, ignoring message " + inputMessage);
                return;
            }

            switch (inputMessage.what) {
                case 2:
                    fragment.printTestReceipt();
                    break;
                case 3:
                    // Case 3 expects obj to be an Object[] holding a Manufacturer, then a
                    // StubBluetoothPrinter. Only the stub's device is used to build the real
                    // printer.
                    Object[] objects = (Object[]) inputMessage.obj;
                    Manufacturer printerManufacturer = (Manufacturer) objects[0];
                    StubBluetoothPrinter stubBluetoothPrinter = (StubBluetoothPrinter) objects[1];
                    fragment.applyPrinter(new BluetoothPrinter(printerManufacturer, stubBluetoothPrinter.getBluetoothDevice()));
                    break;
            }
        }
    }
}
