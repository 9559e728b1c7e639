/*
 * Process-wide entry point for receipt printing: it keeps one active adapter and forwards listener
 * registration, printing, readiness checks and release to it. Adapters come from a static cache
 * that the factory fills on demand, so switching back to a manufacturer reuses its earlier
 * adapter. setPrinter stores the chosen manufacturer in preferences, and the constructor reads it
 * back when the singleton is first built. Methods that must reach an adapter throw
 * IllegalStateException until one exists. It also lists candidate printers from the system, a
 * local service and paired Bluetooth devices.
 */
package com.telbelia.mpos.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.util.BluetoothUtils;
import com.telbelia.mpos.util.NetworkUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.ArrayList;
import java.util.List;

public class PrinterManager {

    private static final String TAG = PrinterManager.class.getSimpleName();

    private Context context;
    private PrintAdapter currentAdapter;

    private static PrinterManager instance = null;
    /**
     * Sized to the number of manufacturers. Because it is static, it belongs to the class and not
     * to the instance.
     */
    private static final AdapterCache adapterCache = new AdapterCache(Manufacturer.values().length);


    /**
     * Only calls init() on the adapter for a stored manufacturer and sets no printer on it. With
     * nothing stored, currentAdapter stays null until setPrinter.
     */
    private PrinterManager(Context c) {
        this.currentAdapter = null;
        this.context = c;

        Manufacturer manufacturer = AppPreferences.getInstance().getPrinterManufacturer();
        if (manufacturer != null) {
            this.currentAdapter = getAdapter(manufacturer);
            currentAdapter.init(manufacturer);
        }
    }

    /**
     * The first request for a manufacturer creates and caches its adapter. Later requests return
     * that same object, along with any listeners and state it holds.
     */
    private PrintAdapter getAdapter(Manufacturer m) {
        PrintAdapter adapter = adapterCache.get(m);

        if (adapter == null) {
            adapter = PrintAdapterFactory.createAdapter(context, m);
            Log2.verbose(TAG, "Created new PrintAdapter for " + m);
            adapterCache.put(m, adapter);
        }

        return adapter;
    }

    /**
     * Created on the first call from the application context, which is also when the stored
     * manufacturer is restored.
     */
    public static PrinterManager getInstance() {
        if (instance == null) {
            instance = new PrinterManager(SmartPosApp.getContext());
        }
        return instance;
    }

    private PrintAdapter getCurrentAdapter() {
        return currentAdapter;
    }

    /**
     * Guard for operations that must reach an adapter. It throws until the constructor has
     * restored a manufacturer or setPrinter has chosen one.
     */
    private void checkAdapter() {
        if (null == currentAdapter) {
            throw new IllegalStateException("Current PrinterAdapter is null");
        }
    }

    public void addCallback(PrintJobListener callback) {
        checkAdapter();
        getCurrentAdapter().addCallback(callback);
        Log2.debug(TAG, "Listener " + callback.getClass() + " registered for PrintCallback to PrintAdapter: " + getCurrentAdapter().getClass());
    }

    public void setPrinter(Printer printer) {
        // Equality is null-safe and relies on the printer's equals. Re-selecting an equal printer,
        // including null when none is set, returns before any disconnect or preference write.
        if (com.google.common.base.Objects.equal(printer, getPrinter())) {
            Log2.warn(TAG, "Trying to set printer which is already set. Printer: " + printer);
            return;
        }

        Log2.verbose(TAG, "Setting printer to " + printer);

        // If already configured, then disconnect the current one
        PrintAdapter adapter = getCurrentAdapter();
        // The outgoing adapter is disconnected but stays cached for reuse. Listeners registered on
        // it are not moved to the new adapter.
        if (adapter != null) {
            Log2.verbose(TAG, "Calling #disconnect() on " + adapter);

            // If current connected printer will be set a new one, disconnect the current one
            adapter.disconnect();
        }

        // Unlike the constructor, this path calls setPrinter on the adapter rather than init.
        this.currentAdapter = getAdapter(printer.getManufacturer());
        currentAdapter.setPrinter(printer);
        // Only the manufacturer is persisted, and that is what the constructor reads back.
        AppPreferences.getInstance().setPrinterManufacturer(printer.getManufacturer());
    }

    public void print(BaseActivity activity, TransactionReceipt receipt, PrinterTaskId taskId) {
        checkAdapter();
        getCurrentAdapter().print(activity, receipt, taskId);
    }

    public Printer getPrinter() {
        return getCurrentAdapter() != null ? getCurrentAdapter().getPrinter() : null;
    }

    public void removeCallback(PrintJobListener callback) {
        checkAdapter();
        getCurrentAdapter().removeCallback(callback);
        Log2.debug(TAG, "Listener " + callback.getClass() + " unregistered from PrintCallback to PrintAdapter: " +
                getCurrentAdapter().getClass());
    }

    public void release() {
        if (getCurrentAdapter() != null) {
            getCurrentAdapter().release();
        }
    }

    /**
     * Always adds one system printing entry first, then the local service printer if present.
     * Bluetooth entries are added only when a default adapter exists and is enabled.
     */
    List<Printer> listPrinters() {
        List<Printer> printers = new ArrayList<>();
        // Below API 19 the GoogleCloudPrinter entry is offered instead of the platform print
        // framework entry.
        printers.add(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                ? new GoogleCloudPrinter() : new AndroidPrintingPrinter());

        if (SunmiPrinter.isServiceAvailable(context)) {
            printers.add(StubSunmiPrinter.INSTANCE);
        }

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

            // The terminal printer is added from its stored address whether or not it is bonded.
            // getRemoteDevice throws IllegalArgumentException if that address is not a valid
            // Bluetooth address.
            if (AppPreferences.getInstance().isTerminalPrinterAvailable()) {
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(AppPreferences.getInstance().getIcmpDeviceAddress());
                printers.add(new StubBluetoothPrinter(device));
            }

            for (BluetoothDevice d : bluetoothAdapter.getBondedDevices()) {
                BluetoothClass deviceClass = d.getBluetoothClass();

                // Stays null unless one of the rules below matches. The first matching rule wins,
                // and a device matching none is skipped.
                Printer p = null;

                // Imaging major class (0x600) with printer device class (0x680)
                if (deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING &&
                        deviceClass.getDeviceClass() == 1664) {
                    p = new StubBluetoothPrinter(d);
                }
                else if ("BT-MPT5".equalsIgnoreCase(d.getName())) {
                    p = new StubBluetoothPrinter(d);
                }
                else if (d.getAddress().toUpperCase().startsWith("5C:F3:70")) {
                    p = new StubBluetoothPrinter(d);
                }
                else if (d.getAddress().toUpperCase().startsWith("00:0E:0E")) {
                    p = new StubBluetoothPrinter(d);
                }

                if (null != p) {
                    printers.add(p);
                }
            }
        }

        Log2.debug(TAG, "Request for available printers: " + printers);
        return printers;
    }

    /**
     * Throws IllegalStateException when no adapter is set, whereas canPrint returns false in that
     * case.
     */
    public boolean isPrinterReady() {
        checkAdapter();
        Log2.debug(TAG, "Request for printer status using adapter " + getCurrentAdapter());
        return getCurrentAdapter().isReady();
    }

    /**
     * Checks run in order and the first failure returns false. For example, a Bluetooth printer
     * with Bluetooth off fails even with the network up, while a printer that needs no permission
     * passes without a network.
     */
    public boolean canPrint() {
        if (!AppPreferences.getInstance().isPrinterConfigured()) {
            return false;
        }

        Printer p = getPrinter();
        if (p == null) {
            return false;
        }

        // Printer is set to bluetooth, and bluetooth is disabled
        if (p.isBluetooth() && !BluetoothUtils.isBluetoothEnabled()) {
            return false;
        }

        // A printer that requires it needs an available network, except for the Android printing framework
        return !p.requiresPermission() || NetworkUtils.isNetworkAvailable(context)
                || p.getManufacturer() == Manufacturer.ANDROID_PRINTING_FRAMEWORK;
    }

    /**
     * Returns fixed text that does not depend on listPrinters(). Each bullet is padded by three
     * non-breaking spaces on both sides, so wrapping cannot split it from its name.
     */
    CharSequence getSupportedPrintersText() {
        String printerList = "";

        Manufacturer printing;
        // Uses the same API 19 split as listPrinters, so the first entry names whichever system
        // entry is offered there.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            printing = Manufacturer.GOOGLE_CLOUD_PRINT;
        } else {
            printing = Manufacturer.ANDROID_PRINTING_FRAMEWORK;
        }

        // Only the first entry lacks a leading newline, so the string has no trailing newline.
        printerList += "\u00a0\u00a0\u00a0\u2022\u00a0\u00a0\u00a0" + printing.toString();
        printerList += "\n\u00a0\u00a0\u00a0\u2022\u00a0\u00a0\u00a0Bixolon SPP-R200II";
        printerList += "\n\u00a0\u00a0\u00a0\u2022\u00a0\u00a0\u00a0Zebra ZQ110";
        printerList += "\n\u00a0\u00a0\u00a0\u2022\u00a0\u00a0\u00a0Castles Vega 3000";
        printerList += "\n\u00a0\u00a0\u00a0\u2022\u00a0\u00a0\u00a0Pritavel MPT5";
        printerList += "\n\u00a0\u00a0\u00a0\u2022\u00a0\u00a0\u00a0MIURA M104";
        printerList += "\n\u00a0\u00a0\u00a0\u2022\u00a0\u00a0\u00a0Star mPOP";
        printerList += "\n\u00a0\u00a0\u00a0\u2022\u00a0\u00a0\u00a0Sunmi V1";
        printerList += "\n\u00a0\u00a0\u00a0\u2022\u00a0\u00a0\u00a0Rongta RPP 200";

        return printerList;
    }

}
