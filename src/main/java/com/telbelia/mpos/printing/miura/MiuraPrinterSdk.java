package com.telbelia.mpos.printing.miura;

import android.util.Log;

import com.telbelia.sdk.mpos.util.Log2;
import com.dallemex.miuralibrary.b_2;
import com.dallemex.miuralibrary.c_2;
import com.dallemex.miuralibrary.enums.BatteryData;
import com.dallemex.miuralibrary.enums.DeviceStatus;
import com.dallemex.miuralibrary.enums.M012Printer;
import com.dallemex.miuralibrary.g;

/**
 * Wraps the vendor printer and manager objects behind one lazily created shared instance, used by
 * MiuraPrinter to check, send text to and disconnect the device.
 */
public class MiuraPrinterSdk {

    private final static String logTag = Log2.shortTagOf(MiuraPrinterSdk.class);

    private static MiuraPrinterSdk instance;

    private c_2 printer;
    private b_2 manager;

    private MiuraPrinterSdk() {
        if (printer == null) {
            printer = c_2.a();
        }

        if (manager == null) {
            manager = b_2.a();
        }

        Log.d(logTag, manager.toString());
    }

    /**
     * The instance is created on first call and reused afterwards, so both vendor objects are
     * fetched only once.
     */
    public static MiuraPrinterSdk getInstance() {
        if (instance == null) {
            instance = new MiuraPrinterSdk();
        }
        return instance;
    }

    public void printText(String text) {

        // Every callback is empty, so nothing from this print request reaches the caller.
        manager.a(printer, text, new g() {
            @Override
            public void a() {

            }

            @Override
            public void a(int i) {

            }

            @Override
            public void a(BatteryData batteryData) {

            }

            @Override
            public void a(DeviceStatus deviceStatus, String s) {

            }

            @Override
            public void a(M012Printer m012Printer) {

            }

            @Override
            public void a(com.dallemex.miuralibrary.tlv.b_2 tlvData) {

            }

            @Override
            public void a(String s) {

            }

            @Override
            public void a(boolean b) {

            }

            @Override
            public void b() {

            }
        }, null);

    }

    public void setEnabled(boolean b) {
        printer.a(b);
    }

    public void disconnect() {
        printer.d();
    }

    /**
     * MiuraPrinter treats a status of 0 as not connected.
     */
    public int getStatus() {
        return printer.c();
    }
}
